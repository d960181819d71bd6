// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the per-call media setting.
package org.pjsip.pjsua;

public class pjsua_call_setting {
	long aud_cnt, vid_cnt, flag;

	public void setAud_cnt(long v) {
		aud_cnt = v;
	}

	public void setVid_cnt(long v) {
		vid_cnt = v;
	}

	public void setFlag(long v) {
		flag = v;
	}
}
