/*
 * A checked exception that carries a Type category beside the usual message and cause.
 */
package com.milaren.android.common;

import com.milaren.android.utils.ExceptionDescription;
import com.milaren.android.utils.IncidentReporter;

public class ICallException extends Exception {
	public enum Type {
		GENERAL,
		NO_NETWORK,

		LOGIN_ERROR,
		LOGIN_EMPTY,
		LOGIN_INVALID,
		LOGIN_INVALID_PERMISSIONS,
	}
	private static final long serialVersionUID = 1L;
	private Type type;
	
	public ICallException(Type type) {
		super();
		setType(type);
	}
	public ICallException(Type type, String detailMessage) {
		super(detailMessage);
		setType(type);
	}
	public ICallException(Type type, Throwable throwable) {
		super(throwable);
		setType(type);
	}
	public ICallException(Type type, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		setType(type);
	}
	public Type getType() {
		return type;
	}
	private void setType(Type type) {
		this.type = type;
		
		// Every constructor runs setType, so creating one of these also stamps its type on the
		// ExceptionDescription returned by IncidentReporter.getLastExceptionDescription.
		ExceptionDescription exDesc = IncidentReporter.getLastExceptionDescription();
		exDesc.setType(type);	
	}
	
}
