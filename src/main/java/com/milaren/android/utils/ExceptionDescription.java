package com.milaren.android.utils;

import com.milaren.android.common.ICallException;

/**
 * What is known of the last failure: its type, and the number of a call that could not be placed.
 */
public class ExceptionDescription {

	private ICallException.Type type;
	/**
	 * Null unless a call failed; IncidentReporter shows an alert only when it is set.
	 */
	private String phoneNumber;

	public ICallException.Type getType() {
		return type;
	}

	public void setType(ICallException.Type type) {
		this.type = type;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
