// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): SIP status codes.
package org.pjsip.pjsua;

public enum pjsip_status_code {
	PJSIP_SC_RINGING,
	PJSIP_SC_ACCEPTED,
	PJSIP_SC_BUSY_HERE,
	PJSIP_SC_DECLINE
}
