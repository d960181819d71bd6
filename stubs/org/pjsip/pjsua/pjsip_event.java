// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the event passed with a call state change.
package org.pjsip.pjsua;

/**
 * It carries only the event type; the real event also holds the message, transaction or timer it
 * stems from.
 */
public class pjsip_event {
	private final pjsip_event_id_e type;

	pjsip_event(pjsip_event_id_e type) {
		this.type = type;
	}

	public pjsip_event_id_e getType() {
		return type;
	}
}
