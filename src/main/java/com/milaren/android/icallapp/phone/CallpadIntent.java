/*
 * Builds an intent aimed at CallpadActivity from a context and a source intent, through
 * IntentWrapper.
 */
package com.milaren.android.icallapp.phone;

import android.content.Context;
import android.content.Intent;

import com.milaren.android.common.IntentWrapper;

public class CallpadIntent extends IntentWrapper
{
	public CallpadIntent(Context context, Intent intent)
	{
		super(context, CallpadActivity.class, intent);
	}

}
