// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the media config.
package org.pjsip.pjsua;

public class pjsua_media_config {
	long clock_rate, ec_tail_len, channel_count;

	public void setClock_rate(long v) {
		clock_rate = v;
	}

	public void setEc_tail_len(long v) {
		ec_tail_len = v;
	}

	public void setChannel_count(long v) {
		channel_count = v;
	}
}
