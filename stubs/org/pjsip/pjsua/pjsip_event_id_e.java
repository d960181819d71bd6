// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): event types.
package org.pjsip.pjsua;

public enum pjsip_event_id_e {
	PJSIP_EVENT_TX_MSG,
	PJSIP_EVENT_RX_MSG
}
