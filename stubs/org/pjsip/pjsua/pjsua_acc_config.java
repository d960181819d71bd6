// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the account config (one credential slot).
package org.pjsip.pjsua;

public class pjsua_acc_config {
	pj_str_t id, reg_uri;
	long cred_count;
	/**
	 * One credential slot whatever cred_count says, unlike pjsua's config, which holds an array of
	 * them.
	 */
	pjsip_cred_info cred_info = new pjsip_cred_info();

	public void setId(pj_str_t v) {
		id = v;
	}

	public void setReg_uri(pj_str_t v) {
		reg_uri = v;
	}

	public void setCred_count(long v) {
		cred_count = v;
	}

	public pjsip_cred_info getCred_info() {
		return cred_info;
	}
}
