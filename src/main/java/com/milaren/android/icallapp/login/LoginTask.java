/*
 * Runs the login steps through LoginManager on a background thread, in a fixed order: fetch the
 * startup script, process it, start chat, start SIP, start billing, then mark the user as logged
 * in. The first ICallException skips the remaining steps and is stored in the LoginResult. On the
 * UI thread, onPostExecute hides the progress bar. On success it plays a sound, refreshes the
 * recents and messaging screens when they exist, and opens the keypad. On failure it maps the
 * exception type to a message and shows a dialog, except for empty credentials, where the login
 * screen is started again.
 */
package com.milaren.android.icallapp.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.milaren.android.common.ActivityManager;
import com.milaren.android.common.ICallException;
import com.milaren.android.common.ICallException.Type;
import com.milaren.android.common.alerts.AlertManager;
import com.milaren.android.common.alerts.SoundType;
import com.milaren.android.comms.sip.CallController;
import com.milaren.android.comms.xmpp.ChatController;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.messaging.MessagingActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.phone.RecentsListActivity;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.utils.Log;

/*
 * Login task runs asynchronously to actually carry out the login operation.
 */
public class LoginTask extends AsyncTask<Void, Integer, Void> {

	private static final String logTag = "iCall.LoginTask";
	
	private ICallApplication iCallApp;
	
	private Activity activity;
	private Runnable runAfterDialog;
	private ProgressBar progressBar;
	private boolean didFacebookLogin;

	/**
	 * One result per task. It stays successful unless doInBackground catches an ICallException.
	 */
	private LoginResult loginResult = new LoginResult();
	
	public LoginTask(Activity activity, ProgressBar progressBar, Runnable runAfterDialog, boolean didFacebookLogin) {
		
		super();
		this.activity = activity;
		this.runAfterDialog = runAfterDialog;
		this.progressBar = progressBar;
		this.iCallApp = (ICallApplication)activity.getApplication();
		
		Settings settings = this.iCallApp.getSettings();
		// When Settings disables Facebook login, the flag is forced to false whatever the caller
		// passed.
		this.didFacebookLogin = !settings.isFacebookLoginEnabled() ? false : didFacebookLogin;
	}

	public LoginResult getLoginResult() {
		return loginResult;
	}

	@Override
	protected void onPreExecute() {

		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... unused) {

		try {

			LoginManager loginManager = LoginManager.getInstance(iCallApp);

			// Before each step the bar is set to a fixed percentage of the maximum of 100 set by
			// LoginActivity: 25, 50, 65, 75, 85, then 95.
			onProgressUpdate(new Integer(25));
			loginManager.fetchStartupScript(didFacebookLogin);
			
			onProgressUpdate(new Integer(50));
			loginManager.processStartupScript();
			
			onProgressUpdate(new Integer(65));
			loginManager.startChatService();
			
			onProgressUpdate(new Integer(75));
			loginManager.startSipService();

			onProgressUpdate(new Integer(85));
			loginManager.startBillingService();

			onProgressUpdate(new Integer(95));
			loginManager.setLoggedIn(true);
			
		} catch (ICallException e) {

			// Only ICallException is caught. The outcome is passed on through loginResult rather
			// than the Void return value.
			loginResult.setiCallException(e);			
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		// Only the first value is used, as a progress level.
		int progressLevel = values[0];

		progressBar.setProgress(progressLevel);
	}

	@Override
	protected void onPostExecute(final Void unused) {

		// Resets the bar to 0 before hiding it, so the next login starts from empty.
		onProgressUpdate(new Integer(0));
		progressBar.setVisibility(View.INVISIBLE);
		String userMsg;

		ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
		AlertManager alertMgr = AlertManager.getInstance(iCallApp);

		boolean loggedIn = loginResult.isSuccessful();
		if ( loggedIn ) {

			// After a successful login, make sure all views that need to are refreshed
			//
			alertMgr.createAlert(SoundType.SOUND_SUCCESS).present();
			
			RecentsListActivity recentsListActivity = actMgr.getRecentsListActivity();
			if (recentsListActivity != null) {

				// Recent calls are reloaded only if the recents screen exists, so the list is
				// repopulated after login.
				CallController callController = new CallController(iCallApp, activity);
				callController.loadRecentCalls();
				recentsListActivity.populateRecentsList();
			}

			MessagingActivity messagingActivity = actMgr.getMessagingActivity();
			if (messagingActivity != null) {

				ChatController chatController = new ChatController(iCallApp, activity);
				chatController.checkChatSessionsLoaded(true);
				messagingActivity.loadChatSessions();
			}

			// On success no dialog is shown; the keypad screen is opened and the method returns.
			actMgr.startActivity(KeypadActivity.class);

			return;

		} else {

			// Failed login, so need to display appropriate alert (error)
			//
			userMsg = "Login Unseccessful";

			ICallException iCallException = loginResult.getiCallException();
			// A failed result always has a non-null exception, because isSuccessful is false only
			// then.
			if ( iCallException.getType() == Type.LOGIN_INVALID) {

				Log.w(logTag, "Login LOGIN_INVALID - ICallException", iCallException);
				userMsg = "User name and/or password is invalid";

			} else if (iCallException.getType() == Type.LOGIN_INVALID_PERMISSIONS){

				userMsg = "Invalid permissions";

			} else if (iCallException.getType() == Type.LOGIN_EMPTY ){

				userMsg = "User name and/or password cannot be empty";

			} else if ( iCallException.getType() == Type.NO_NETWORK) {

				userMsg = "Device is not connected to a network";

			} else {

				Log.e(logTag, "Login - ICallException", iCallException);
			}

			// If the username and password are empty, no dialog is shown and
			// the login screen is started again instead.
			//
			if (iCallException.getType() != Type.LOGIN_EMPTY ) {
				
				// Every failure except LOGIN_EMPTY plays the failure sound and shows a dialog with
				// the mapped message.
				alertMgr.createAlert(SoundType.SOUND_FAILURE).present();

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(userMsg);
				builder.setTitle("Login Issue");
				builder.setCancelable(true);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();

						// runAfterDialog is optional and runs only after OK is pressed.
						if (runAfterDialog != null) {

							runAfterDialog.run();
						}
					}
				});
				AlertDialog alert = builder.create();

				try {

					// Showing the dialog can throw, for example when the activity is already
					// finishing. The exception is logged with the activity's state instead of
					// crashing.
					alert.show();

				} catch (Exception e) {

					Log.e(logTag ,"LoginTask.onPostExecute: userMsg = " + userMsg + ", activity = " + activity
							+ (activity == null? "" : ", isFinishing = " + activity.isFinishing()), e);
				}

			} else {


				// Empty credentials show no dialog; the login screen is started again instead.
				actMgr.startActivity(LoginActivity.class, false);
			}
		}
	}
}
