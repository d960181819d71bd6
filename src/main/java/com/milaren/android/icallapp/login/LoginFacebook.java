/*
 * Connects the login screen to the Facebook SDK. Each validate call builds a new Facebook object
 * and applies any stored token. If the session is valid it reports success to the LoginReceiver at
 * once; otherwise it opens the SDK's authorization dialog and reports when that finishes. Every
 * outcome arrives as a LoginEvent: COMPLETED with a token and expiry, or ERRORED or CANCELED
 * without them. getFacebook returns the object from the latest validate call, which the hosting
 * activity needs so it can pass activity results to it.
 */
package com.milaren.android.icallapp.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.milaren.android.utils.Log;

public class LoginFacebook {

	private static final String logTag = "iCall.LoginFacebook";

	private LoginReceiver loginReceiver;
	
	private Facebook facebook;
	
	private Activity activity;

	public LoginFacebook(Activity activity, LoginReceiver loginReceiver) {

		this.activity = activity;
		this.loginReceiver = loginReceiver;
	}

	public void validate (String accessToken, long accessTokenExpires) {
		
		// A new Facebook object is created on each call and replaces the one getFacebook returns.
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// With an empty or null token, nothing is applied, so the session is not valid and the
		// authorization dialog is opened.
		if (!TextUtils.isEmpty(accessToken)) {
		
			facebook.setAccessToken(accessToken);
			facebook.setAccessExpires(accessTokenExpires);
		}

		if(facebook.isSessionValid()) {

			// A valid session reports the stored token and expiry unchanged.
			loginReceiver.onLogin(new LoginEvent(accessToken, accessTokenExpires));

		} else {

			facebook.authorize(activity, new String[] {"xmpp_login","email","offline_access","publish_stream","user_about_me"},
					new Facebook.DialogListener() {
						
				@Override
				public void onComplete(Bundle values) {
					
					if (Log.isLoggable(logTag, Log.INFO))
						Log.i(logTag, "onComplete, values = " + values);

					// The token is read from the Facebook object after authorization, not from the
					// values bundle.
					String accessToken = facebook.getAccessToken();
					long accessTokenExpires = facebook.getAccessExpires();
					
					loginReceiver.onLogin(new LoginEvent(accessToken, accessTokenExpires));
				}
	
				@Override
				public void onFacebookError(FacebookError error) {
					
					if (Log.isLoggable(logTag, Log.INFO))
						Log.i(logTag, "onFacebookError, error = " + error);

					// Error and cancel events carry a null token and an expiry of 0.
					loginReceiver.onLogin(new LoginEvent(LoginEventType.ERRORED));
				}
	
				@Override
				public void onError(DialogError error) {
					
					if (Log.isLoggable(logTag, Log.INFO))
						Log.i(logTag, "onError, error = " + error);

					loginReceiver.onLogin(new LoginEvent(LoginEventType.ERRORED));
				}
	
				@Override
				public void onCancel() {
					
					if (Log.isLoggable(logTag, Log.INFO))
						Log.i(logTag, "onCancel");

					loginReceiver.onLogin(new LoginEvent(LoginEventType.CANCELED));
				}
			});
		}
	}

	
	public Facebook getFacebook() {
		return facebook;
	}

	public enum LoginEventType {
		
		COMPLETED, ERRORED, CANCELED;
	}

	public interface LoginReceiver {

		public void onLogin (LoginEvent event);
	}
	
	public class LoginEvent {
		
		private LoginEventType type;
		private String accessToken;
		private long accessTokenExpires;
		
		/**
		 * Used for successful logins, so the type is always COMPLETED.
		 */
		public LoginEvent(String accessToken, long accessTokenExpires) {
			
			this.accessToken = accessToken;
			this.accessTokenExpires = accessTokenExpires;
			this.type = LoginEventType.COMPLETED;
		}

		/**
		 * Used for failures; the token stays null and the expiry 0.
		 */
		public LoginEvent(LoginEventType loginEventtype) {

			this.type = loginEventtype;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public long getAccessTokenExpires() {
			return accessTokenExpires;
		}

		public LoginEventType getType() {
			return type;
		}

		@Override
		public String toString() {
			return "LoginEvent [type=" + type + ", accessToken=" + accessToken
					+ ", accessTokenExpires=" + accessTokenExpires + "]";
		}
	}
}
