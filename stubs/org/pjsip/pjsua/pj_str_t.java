// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): a pjlib string.
package org.pjsip.pjsua;

public class pj_str_t {
	private String ptr;

	public String getPtr() {
		return ptr;
	}

	public void setPtr(String ptr) {
		this.ptr = ptr;
	}
}
