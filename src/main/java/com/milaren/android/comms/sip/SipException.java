/*
 * Exception for SIP failures that keeps a numeric status and, if set, the phone number involved.
 */
package com.milaren.android.comms.sip;

import com.milaren.android.utils.ExceptionDescription;
import com.milaren.android.utils.IncidentReporter;

public class SipException extends Exception {
	private static final long serialVersionUID = 1L;

	private String phoneNumber;
	private int status;

    public SipException(String detailMessage, int status) {
        // The status is appended to the message, so ("Call failed", 404) gives "Call failed,
        // status = 404".
        super(detailMessage + ", status = " + status);
        this.status = status;
    }

    public SipException(String detailMessage, Throwable throwable, int status) {
        super(detailMessage + ", status = " + status, throwable);
		this.status = status;
    }

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Also copies the number onto the last exception description held by IncidentReporter.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		ExceptionDescription exDesc = IncidentReporter.getLastExceptionDescription();
		exDesc.setPhoneNumber(phoneNumber);
	}

	public int getStatus() {
		return status;
	}
}
