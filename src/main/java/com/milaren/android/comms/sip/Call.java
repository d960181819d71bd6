package com.milaren.android.comms.sip;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of a serializable call record; subclasses supply state and remote details from the SIP
 * layer.
 */
public abstract class Call implements Serializable {
	private static final String logTag = "iCall.Call";
	private static final long serialVersionUID = 1L;

	protected boolean logged;
	protected String phoneNumber;
	protected Date beginCallTime, endCallTime;
	protected Type type;
	protected float outboundLevel = 0.8f;

	protected int callID;

	public enum Type {
		INBOUND,
		OUTBOUND;
	}

	public Call(int newID, Type type) {
		callID = newID;
		// The start time is stamped at construction, so the duration includes any ringing or setup
		// time.
		beginCallTime = new Date();
		this.type = type;
	}

	public int getID() {
		return callID;
	}

	public Type getType() {
		return type;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Updates the internal values of this call
	 */
	public abstract void updateInfo();

	public abstract String getRemoteNumber();

	public abstract CallStatus getCallState();

	/**
	 * Get the conference slot for this call
	 * @return	conference slot for this particular call
	 */
	public abstract int getConferenceSlot();

	/**
	 * Get the begin call timestamp
	 * @return	the begin call timestamp
	 */
	public Date getBeginCallTime() {
		return beginCallTime;
	}

	public void setBeginCallTime(Date beginCallTime) {
		this.beginCallTime = beginCallTime;
	}

	/**
	 * Get the end call timestamp
	 * @return the end call timestamp
	 */
	public Date getEndCallTime() {
		return endCallTime;
	}

	public void setEndCallTime(Date endCallTime) {
		this.endCallTime = endCallTime;
	}

	/**
	 * Get the duration of this call
	 * @return the call duration in seconds
	 */
	public long getDurationInSeconds() {
		// Integer division truncates, so 1999 ms gives 1 second; when either timestamp is missing
		// the duration is 0.
		return (endCallTime != null && beginCallTime != null) ? (endCallTime.getTime() - beginCallTime.getTime()) / 1000 : 0;
	}

	public boolean isLogged() {
		return logged;
	}

	public void setLogged(boolean logged) {
		this.logged = logged;
	}
}
