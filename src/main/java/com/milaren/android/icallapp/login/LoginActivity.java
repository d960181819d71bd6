/*
 * Shows the login screen, fills the username and password from Settings or from the data URI of
 * the launching intent, and starts a login from the login button or the keyboard's return key.
 * When the Facebook checkbox is ticked and Facebook login is enabled in Settings, login first goes
 * through LoginFacebook. Its receiver stores the returned token in Settings and calls login(true),
 * which then runs a LoginTask. Otherwise login runs a LoginTask straight away. The activity
 * registers itself with ActivityManager in onCreate and removes itself in onDestroy.
 */
package com.milaren.android.icallapp.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.android.Facebook;
import com.milaren.android.R;
import com.milaren.android.common.ActivityManager;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.settings.Settings;

public class LoginActivity extends Activity implements OnClickListener {

	private static final String logTag = "iCall.LoginActivity";

	private ICallApplication iCallApp;
	private ActivityManager activityManager;

	private Settings settings;

	private Editable usernameEditable;
	private Editable passwordEditable;

	private ProgressBar progressBar;

	private LoginTask loginTask;

	private LoginFacebook loginFacebook;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_pane);

		Intent prevIntent = getIntent();
		
		iCallApp = (ICallApplication) getApplication();
		activityManager = ActivityManager.getInstance(iCallApp);

		settings = iCallApp.getSettings();

		findViewById(R.id.loginButton).setOnClickListener(this);

		findViewById(R.id.useFacebook).setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setMax(100);

		String packageName = iCallApp.getPackageName();
		try {

			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					packageName, 0 /* no flags */);
			String verName = packageInfo.versionName;
			TextView verNumView = (TextView) findViewById(R.id.versionNumberText);
			verNumView.setText("Version " + verName);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(logTag, "LoginActivity.onCreate - NameNotFoundException", e);
		}

		// Initialise user information from the Settings
		//
		String username = settings.getIcallUsername();
		String password = settings.getIcallPassword();

		// Process the prevIntent to see if it contains any extra information
		//
		Uri uri = prevIntent.getData();
		// Any URI of more than 8 characters overrides the stored credentials. The first 8
		// characters are dropped and the rest is split at its first '/'. For example, an
		// 8-character prefix followed by "bob/secret" gives username "bob" and password "secret".
		// If there is no '/' after the first character, the whole remainder becomes the username
		// and the stored password is kept.
		if (uri != null && uri.toString().length() > 8) {

			username = uri.toString().substring(8);
			int pos = username.indexOf('/');
			if (pos > 0) {
				password = username.substring(pos+1);
				username = username.substring(0,pos);
			}
		}

		// Only the username is logged, never the password.
		if (Log.isLoggable(logTag, Log.INFO))
			Log.i(logTag, "onCreate: username = '" + username);

		EditText editText = (EditText) findViewById(R.id.editTextlogin);
		editText.setOnEditorActionListener(editorActionListener);
		usernameEditable = editText.getEditableText();
		// Appending to the field's own Editable fills the visible text, and the kept reference
		// lets later code read the current input with toString().
		usernameEditable.append(username);

		editText = (EditText) findViewById(R.id.editTextPassword);
		editText.setOnEditorActionListener(editorActionListener);
		passwordEditable = editText.getEditableText();
		passwordEditable.append(password);

		TextView textView = (TextView) findViewById(R.id.textNewAccount);
		textView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activityManager.startActivity(RegisterActivity.class, false);
			}
		});

		// Paired with removeActivity in onDestroy, so ActivityManager tracks this screen only
		// while it exists.
		activityManager.addActivity(this);

		// Set up the listener to listen to Facebook login events
		//
		this.loginFacebook = new LoginFacebook(this, new LoginFacebook.LoginReceiver() {
			
			@Override
			public void onLogin(LoginFacebook.LoginEvent event) {
	
				if (Log.isLoggable(logTag, Log.INFO))
					Log.i(logTag, "onActivityResult: type = " + event.getType()
							+ ", event  = " + event);

				// Only a completed Facebook login goes on to login. ERRORED and CANCELED events
				// are just logged, and the screen stays as it is.
				if (event.getType() == LoginFacebook.LoginEventType.COMPLETED) {

					settings.setFacebookAccessToken(event.getAccessToken());
					settings.setFacebookTokenExpires(event.getAccessTokenExpires());
					progressBar.setProgress(25);
					// Passing true makes login skip the Facebook branch and run LoginTask, so a
					// completed Facebook login does not start validation again.
					login(true);
				}
			}
		});
	}

	@Override
	public void onStart() {

		super.onStart();
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		activityManager.removeActivity(this);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		if (Log.isLoggable(logTag, Log.INFO))
			Log.i(logTag, "onActivityResult: requestCode = " + requestCode
					+ ", resultCode  = " + resultCode);

		Facebook facebook = this.loginFacebook.getFacebook();
		// Hands the result of the Facebook authorization screen back to the SDK, which then calls
		// the DialogListener set up in LoginFacebook.validate. The Facebook object is the one
		// created by the latest validate call.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		
		int viewId = v.getId();

		// If Login Button pressed
		//
		if ( viewId == R.id.loginButton) {

			// The typed credentials are saved to Settings before login starts, so Settings holds
			// exactly what is on screen.
			settings.setIcallUsername(usernameEditable.toString());
			settings.setIcallPassword(passwordEditable.toString());

			if (v.getId() == R.id.loginButton) {

				login(false);
			}
			
		} else if (viewId == R.id.useFacebook) {

			CheckBox useFacebookCheckbox = (CheckBox) findViewById(R.id.useFacebook);
			TextView usernameTextView = (TextView) findViewById(R.id.editTextlogin);
			TextView passwordTextView = (TextView) findViewById(R.id.editTextPassword);
			boolean useFacebook = useFacebookCheckbox.isChecked();
			// Ticking the box empties and disables both fields. Unticking only re-enables them and
			// leaves them empty.
			if (useFacebookCheckbox.isChecked()) {
				
				usernameTextView.getEditableText().clear();
				passwordTextView.getEditableText().clear();
			}
			usernameTextView.setEnabled(!useFacebook);
			passwordTextView.setEnabled(!useFacebook);
		}
	}

	private void login(boolean didFacebookLogin) {
		
		progressBar.setVisibility(View.VISIBLE);

		CheckBox useFacebookCheckbox = (CheckBox) findViewById(R.id.useFacebook);
		// With the box unticked, any stored Facebook token is dropped, so the following LoginTask
		// runs without it.
		if (!useFacebookCheckbox.isChecked()) {
			settings.clearFacebookToken();
		}
		
		// Validation is used only when the box is ticked, no Facebook login has just completed,
		// and Settings enables Facebook login. LoginFacebook reports the outcome asynchronously
		// through the receiver set in onCreate.
		if (useFacebookCheckbox.isChecked() && !didFacebookLogin && settings.isFacebookLoginEnabled()) {

			String accessToken = settings.getFacebookAccessToken();
			long accessTokenExpires = settings.getFacebookTokenExpires();
			
			progressBar.setProgress(10);

			this.loginFacebook.validate(accessToken, accessTokenExpires);
			progressBar.setProgress(25);

		} else {

			// A null runAfterDialog means the failure dialog's OK button only dismisses the
			// dialog.
			loginTask = new LoginTask(this, progressBar, null, didFacebookLogin);
			loginTask.execute();
		}
	}

	/*
	 * The editor action listener lets the user log in straight from the
	 * text fields.
	 */
	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

			/*
			 * If they just released the return key then attempt to login
			 */
			if (actionId == EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_UP) {		
				
				// Pressing return in either field saves both fields and logs in, the same as the
				// login button.
				settings.setIcallUsername(usernameEditable.toString());
				settings.setIcallPassword(passwordEditable.toString());
				login(false);
			}

			// Returning true for every action consumes it, including the actions that do not start
			// a login.
			return true;
		}
	};
}
