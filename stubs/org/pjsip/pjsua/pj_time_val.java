// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): a time value.
package org.pjsip.pjsua;

public class pj_time_val {
	int sec;

	public int getSec() {
		return sec;
	}
}
