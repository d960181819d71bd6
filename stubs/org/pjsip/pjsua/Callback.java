// Stand-in for the pjsua native SIP stack (SWIG-generated Java API over pjsip): the director class that receives the stack's events; every default does nothing.
package org.pjsip.pjsua;

public class Callback {
	public void on_call_tsx_state(int call_id, SWIGTYPE_p_pjsip_transaction tsx, pjsip_event e) {
	}

	public void on_call_state(int call_id, pjsip_event e) {
	}

	public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
	}

	public void on_call_media_state(int call_id) {
	}

	public int on_setup_audio(int clock_rate) {
		return 0;
	}

	public void on_teardown_audio() {
	}

	public void on_reg_state(int acc_id) {
	}
}
