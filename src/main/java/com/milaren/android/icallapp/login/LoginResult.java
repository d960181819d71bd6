/*
 * Holds the outcome of one login attempt: it counts as successful exactly while no ICallException
 * is stored. A new instance therefore counts as successful until LoginTask records the exception
 * that stopped the login.
 */
package com.milaren.android.icallapp.login;

import com.milaren.android.common.ICallException;

public class LoginResult {

	private ICallException iCallException;

	public LoginResult() {
		super();
	}

	public LoginResult(ICallException iCallException) {
		super();
		this.iCallException = iCallException;
	}

	public boolean isSuccessful() {
		return 	iCallException == null;

	}

	public ICallException getiCallException() {
		return iCallException;
	}

	public void setiCallException(ICallException iCallException) {
		this.iCallException = iCallException;
	}

	@Override
	public String toString() {
		return "LoginResult[iCallException=" + iCallException + "]";
	}
}
