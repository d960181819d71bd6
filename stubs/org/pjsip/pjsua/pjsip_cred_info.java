// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): one account credential.
package org.pjsip.pjsua;

public class pjsip_cred_info {
	pj_str_t realm, scheme, username, data;
	int data_type;

	public void setRealm(pj_str_t v) {
		realm = v;
	}

	public void setScheme(pj_str_t v) {
		scheme = v;
	}

	public void setUsername(pj_str_t v) {
		username = v;
	}

	public void setData_type(int v) {
		data_type = v;
	}

	public void setData(pj_str_t v) {
		data = v;
	}
}
