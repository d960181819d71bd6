/*
 * Carries a call status change with the call's id and, when built from a Call, the call itself;
 * the other constructors leave call null.
 */
package com.milaren.android.comms.sip;

public class CallEvent {
	private int callID;
	private Call call;
	private CallStatus status;

	public CallEvent(int callID) {
		this.callID = callID;
	}

	public CallEvent(int callID, CallStatus status) {
		this(callID);
		this.status = status;
	}

	/**
	 * call must be non-null, since its id is read first.
	 */
	public CallEvent(Call call, CallStatus status) {
		this(call.getID(), status);
		this.call = call;
	}

	public CallStatus getStatus() {
		return status;
	}

	public void setStatus(CallStatus status) {
		this.status = status;
	}

	public int getCallID() {
		return callID;
	}

	public Call getCall() {
		return call;
	}

	public void setCall(Call call) {
		this.call = call;
	}
}
