// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the transport config.
package org.pjsip.pjsua;

public class pjsua_transport_config {
	long port;

	public void setPort(long port) {
		this.port = port;
	}
}
