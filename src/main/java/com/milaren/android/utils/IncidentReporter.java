package com.milaren.android.utils;

import android.app.Activity;

import com.milaren.android.common.alerts.AlertManager;
import com.milaren.android.icallapp.settings.Settings;

/**
 * Keeps the description of the last failure and shows a failed call to the user.
 */
public class IncidentReporter {

	private static final String logTag = "iCall.IncidentReporter";

	/**
	 * Replaced rather than cleared, so a caller still holding the old instance keeps its values.
	 */
	private static ExceptionDescription lastExceptionDescription = new ExceptionDescription();

	public static ExceptionDescription getLastExceptionDescription() {
		return lastExceptionDescription;
	}

	/**
	 * A call that failed (its number recorded by SipException) is shown once; the description is
	 * then replaced by an empty one.
	 */
	public static void checkForIncidents(Activity activity, Settings settings) {
		String phoneNumber = lastExceptionDescription.getPhoneNumber();
		if (phoneNumber != null) {
			// Replaced before the alert, so the same failure is shown only once; its type is
			// dropped as well.
			lastExceptionDescription = new ExceptionDescription();
			Log.w(logTag, "checkForIncidents: call failed: " + phoneNumber);
			AlertManager.getInstance(activity).createAlert("Unable to place call:\n" + StringUtils.decoratePhoneNumber(phoneNumber)).present();
		}
	}
}
