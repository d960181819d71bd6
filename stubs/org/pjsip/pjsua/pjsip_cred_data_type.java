// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): credential data types.
package org.pjsip.pjsua;

public enum pjsip_cred_data_type {
	PJSIP_CRED_DATA_PLAIN_PASSWD(0);

	private final int value;

	pjsip_cred_data_type(int value) {
		this.value = value;
	}

	public int swigValue() {
		return value;
	}
}
