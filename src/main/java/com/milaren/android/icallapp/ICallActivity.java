/*
 * Launch entry point: when both stored iCall credentials are present it shows a horizontal
 * progress bar on a 0-to-100 scale and runs LoginTask, which is also handed openLogin. Otherwise
 * it opens LoginActivity straight away and finishes itself.
 */
package com.milaren.android.icallapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.milaren.android.common.ActivityManager;
import com.milaren.android.icallapp.login.LoginActivity;
import com.milaren.android.icallapp.login.LoginTask;
import com.milaren.android.icallapp.settings.Settings;

/**
 * The launcher: signs in with the stored credentials, or opens the login screen when there are
 * none or the sign-in fails.
 */
public class ICallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ICallApplication iCallApp = (ICallApplication) getApplication();
		Settings settings = iCallApp.getSettings();
		// Registered so that finishAllActivities in ICallApplication.die also reaches the
		// launcher.
		ActivityManager.getInstance(iCallApp).addActivity(this);

		Runnable openLogin = new Runnable() {
			public void run() {
				ActivityManager.getInstance(iCallApp).startActivity(LoginActivity.class, false);
				// Finishing takes the launcher off the back stack, behind the login screen.
				finish();
			}
		};

		// If either value is missing, the network attempt is skipped.
		if (TextUtils.isEmpty(settings.getIcallUsername()) || TextUtils.isEmpty(settings.getIcallPassword())) {
			openLogin.run();
		} else {
			ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setMax(100);
			setContentView(progressBar);
			new LoginTask(this, progressBar, openLogin, false).execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered here, mirroring the addActivity call in onCreate.
		ActivityManager.getInstance((ICallApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}
}
