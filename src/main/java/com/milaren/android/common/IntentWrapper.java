/*
 * Wraps an Android Intent aimed at an activity class and remembers that class. Each wrapped intent
 * is stamped with the new-task flag and a start-time extra. The first constructor builds a fresh
 * explicit intent; the second adopts the caller's intent and changes that same object in place.
 */
package com.milaren.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.milaren.android.utils.Log;

import java.util.Date;

public class IntentWrapper {
	private static final String logTag = "iCall.IntentWrapper";
	private static String INTENT_DATAFLD_TIME_ACTIVITY_STARTED = "ActivityStartTime";

	protected Intent intent = null;
	protected Class<? extends Activity> activityType;

	public IntentWrapper(Context context, Class<? extends Activity> activityType) {
		super();
		this.intent = new Intent(context, activityType);
		initialize(activityType);
	}
	public IntentWrapper(Context context, Class<? extends Activity> activityType,
			Intent intent) {
		super();
		this.intent = intent;
		initialize(activityType);
	}
	private void initialize(Class<? extends Activity> activityType) {
		this.activityType = activityType;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The start time is stored as text from Date.toString at the moment of wrapping.
		// getTimeStarted reads it back, and ActivityManager only logs it.
		intent.putExtra(INTENT_DATAFLD_TIME_ACTIVITY_STARTED, new Date().toString());
	}
	public Intent getIntent() {
		return intent;
	}
	public String getComponentType() {
		return getComponentType(intent);
	}
	/**
	 * Reads the class name of the intent's explicit component, so the intent must have a component
	 * set.
	 */
	public static String getComponentType(Intent intent) {
		String typeStr;
		
		typeStr = intent.getComponent().getClassName();
		if (typeStr == null) {
			Log.w(logTag, "getSuperType: typeStr is null");
		}
		return typeStr;
	}
	public String getTimeStarted() {
		return intent.getStringExtra(INTENT_DATAFLD_TIME_ACTIVITY_STARTED);
	}
	public Class<? extends Activity> getActivityType() {
		return activityType;
	}
}
