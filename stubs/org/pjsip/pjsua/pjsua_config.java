// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the user agent config.
package org.pjsip.pjsua;

public class pjsua_config {
	pjsua_callback cb;

	public void setCb(pjsua_callback cb) {
		this.cb = cb;
	}
}
