/*
 * Wraps intents that open KeypadActivity; the phone-number constructor sets the app's own dial
 * action and stores the number in an extra, which KeypadActivity's onStart reads to place the call
 * at once.
 */
package com.milaren.android.icallapp.phone;

import android.content.Context;
import android.content.Intent;

import com.milaren.android.common.IntentWrapper;

public class KeypadIntent extends IntentWrapper
{
	public static final String ACTION_DIAL = "iCall.KeypadIntent.action.DIAL";
	private static final String EXTRA_PHONE_NUMBER = "iCall.KeypadIntent.extra.PHONE_NUMBER";
	
	private static final String logTag = "iCall.KeypadIntent";
	
	public KeypadIntent(Context context)
	{
		super(context, KeypadActivity.class);
	}
	
	public KeypadIntent(Context context, Intent intent)
	{
		super(context, KeypadActivity.class, intent);
	}
	
	public KeypadIntent(Context context, String phoneNumber)
	{
		super(context, KeypadActivity.class);
		intent.setAction(ACTION_DIAL);
		intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
	}

	public String getPhoneNumber()
	{
		// Null when the extra is absent, as for intents built without a number.
		return intent.getStringExtra(EXTRA_PHONE_NUMBER);
	}

}
