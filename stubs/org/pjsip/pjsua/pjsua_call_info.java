// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): a call's info snapshot, filled by pjsua.call_get_info.
package org.pjsip.pjsua;

public class pjsua_call_info {
	pjsip_inv_state state;
	int conf_slot = -1;
	pjsua_call_media_status media_status;
	pj_str_t remote_info, remote_contact;
	pj_time_val connect_duration = new pj_time_val();

	public pjsip_inv_state getState() {
		return state;
	}

	public int getConf_slot() {
		return conf_slot;
	}

	public pjsua_call_media_status getMedia_status() {
		return media_status;
	}

	public pj_str_t getRemote_info() {
		return remote_info;
	}

	public pj_str_t getRemote_contact() {
		return remote_contact;
	}

	public pj_time_val getConnect_duration() {
		return connect_duration;
	}
}
