// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): transport types.
package org.pjsip.pjsua;

public enum pjsip_transport_type_e {
	PJSIP_TRANSPORT_UDP
}
