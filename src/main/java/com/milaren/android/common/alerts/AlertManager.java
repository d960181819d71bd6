/*
 * Builds preconfigured Alert objects, each tied to the context the manager was created with: a
 * sound clip, a ringtone, a dialog message, or a message with a sound.
 */
package com.milaren.android.common.alerts;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

public class AlertManager {
	private static final String logTag = "iCall.AlertManager";
	private static AlertManager instance;

	private Context context;

	/**
	 * Every call makes a new manager for the given context and stores it, replacing any earlier
	 * one.
	 */
	public static AlertManager getInstance(Context context) {
		instance = new AlertManager(context);
		return instance;
	}

	private AlertManager(Context context) {
		this.context = context;
	}

	public Alert createAlert(SoundType soundType) {
		Alert alert = new Alert(context);
		alert.setSoundResourceId(soundType.getResourceID());
		alert.setPresentSound(true);
		return alert;
	}

	public Alert createAlert(RingtoneType ringtoneType) {
		Alert alert = new Alert(context);
		Uri defaultUri = ringtoneType.getDefaultUri();
		// Uses the user's current default for that ringtone type and falls back to the enum's
		// system default URI when none is set.
		Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType.getType());
		if (ringtoneUri == null)
			ringtoneUri = defaultUri;
		alert.setRingtoneUri(ringtoneUri);
		alert.setPresentRingtone(true);
		return alert;
	}

	public Alert createAlert(String msg) {
		Alert alert = new Alert(context);
		alert.setPresentDialog(true);
		alert.setDialogMsg(msg);
		return alert;
	}

	public Alert createAlert(String msg, SoundType soundType) {
		Alert alert = createAlert(msg);
		alert.setSoundResourceId(soundType.getResourceID());
		alert.setPresentSound(true);
		return alert;
	}
}
