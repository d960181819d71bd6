/*
 * Plays one alert made of a sound clip or a ringtone, plus optional vibration and an OK dialog,
 * each enabled by a flag set before present(). present() keeps the player, ringtone and vibrator
 * in fields so stop() can halt and drop them. A finished clip calls stop() itself, which ends the
 * ringtone and vibration too, while the dialog closes only through its OK button.
 */
package com.milaren.android.common.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public class Alert {
	private boolean presentSound;
	private boolean presentVibrate;
	private boolean presentDialog;
	private boolean presentNotify;
	private boolean presentRingtone;
	private int soundResourceId = 0;
	private int soundDurationMillis = 1000; // default: 1 sec
	private Uri ringtoneUri;
	private String dialogMsg;

	private Context context;
	private MediaPlayer mediaPlayer;
	private Ringtone ringtone;
	private Vibrator vibrator;
	private AlertDialog dialog;

	/**
	 * The context is used for audio and the vibrator service, and it must be an Activity whenever
	 * a dialog is to be shown.
	 */
	public Alert(Context context) {
		this.context = context;
	}

	public void present() {
		// Play sound alert
		if (presentSound) {
			mediaPlayer = MediaPlayer.create(context, soundResourceId);
			// create returns null when the resource can't be played; then no sound starts and the
			// completion listener never calls stop().
			if (mediaPlayer != null) {
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						stop();
					}
				});
				mediaPlayer.start();
			}
		}

		// Play ringtone
		else if (presentRingtone) {
			ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
			if (ringtone != null)
				ringtone.play();
		}

		// Vibrate phone device
		if (presentVibrate) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 1sec, rest for 800msec, and repeat
			long[] pattern = {0, 1000, 800};
			// Repeat index 1 makes the pattern loop from the 1000 ms pulse and skip the leading 0
			// delay: on 1000, off 800, on 1000, and so on until stop() cancels it.
			vibrator.vibrate(pattern, 1);
		}

		// Present alert dialog box, must run on UI thread, hence the use of runOnUiThread
		if (presentDialog) {
			final Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(dialogMsg);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					dialog = builder.create();
					dialog.show();
				}
			});
		}
	}

	/**
	 * Each resource is released and its field set to null, so calling stop() again, or after the
	 * completion listener already did, does nothing.
	 */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}

		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	public int getSoundResourceId() {
		return soundResourceId;
	}

	public void setSoundResourceId(int soundResourceId) {
		this.soundResourceId = soundResourceId;
	}

	public int getSoundDurationMillis() {
		return soundDurationMillis;
	}

	public void setSoundDurationMillis(int soundDurationMillis) {
		this.soundDurationMillis = soundDurationMillis;
	}

	public Uri getRingtoneUri() {
		return ringtoneUri;
	}

	public void setRingtoneUri(Uri ringtoneUri) {
		this.ringtoneUri = ringtoneUri;
	}

	public boolean isPresentSound() {
		return presentSound;
	}

	public void setPresentSound(boolean presentSound) {
		this.presentSound = presentSound;
	}

	public boolean isPresentVibrate() {
		return presentVibrate;
	}

	public void setPresentVibrate(boolean presentVibrate) {
		this.presentVibrate = presentVibrate;
	}

	public boolean isPresentNotify() {
		return presentNotify;
	}

	public void setPresentNotify(boolean presentNotify) {
		this.presentNotify = presentNotify;
	}

	public boolean isPresentDialog() {
		return presentDialog;
	}

	public void setPresentDialog(boolean presentDialog) {
		this.presentDialog = presentDialog;
	}

	public boolean isPresentRingtone() {
		return presentRingtone;
	}

	public void setPresentRingtone(boolean presentRingtone) {
		this.presentRingtone = presentRingtone;
	}

	/**
	 * Setting a message also turns the dialog on, so no separate setPresentDialog call is needed.
	 */
	public void setDialogMsg(String dialogMsg) {
		this.dialogMsg = dialogMsg;
		setPresentDialog(true);
	}
}
