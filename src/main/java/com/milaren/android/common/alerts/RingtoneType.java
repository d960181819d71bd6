/*
 * Pairs each RingtoneManager ringtone type with the matching system settings URI, which
 * AlertManager uses as a fallback when no actual default is set for that type.
 */
package com.milaren.android.common.alerts;

import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

public enum RingtoneType {
	RINGTONE_PHONE (RingtoneManager.TYPE_RINGTONE, Settings.System.DEFAULT_RINGTONE_URI),
	RINGTONE_ALARM (RingtoneManager.TYPE_ALARM, Settings.System.DEFAULT_ALARM_ALERT_URI),
	RINGTONE_NOTIFY (RingtoneManager.TYPE_NOTIFICATION, Settings.System.DEFAULT_NOTIFICATION_URI);

	private int type;
	private Uri ringtoneUri;

	private RingtoneType(int type, Uri ringtoneUri) {
		this.type = type;
		this.ringtoneUri = ringtoneUri;
	}

	public Uri getDefaultUri() {
		return ringtoneUri;
	}

	public int getType() {
		return type;
	}
}
