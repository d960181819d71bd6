// Stand-in for the Facebook Android SDK's Facebook session: it knows one Facebook user, whose
// token the sign-in server stand-in (stubs/signin/accounts.properties) links to an iCall user.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public static final String TEST_USER_TOKEN = "fb-token-alice";
	public static final long TOKEN_LIFETIME = 60 * 60 * 1000L;
	public static final int AUTHORIZE_REQUEST_CODE = 32665;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** 0 means the token never expires. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * The sign-in page of the real SDK answers through the activity's result; here the one known
	 * user signs in at once, as if the page had answered OK.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		authorizeCallback(AUTHORIZE_REQUEST_CODE, Activity.RESULT_OK, null);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || authorizeListener == null) {
			return;
		}
		DialogListener listener = authorizeListener;
		authorizeListener = null;
		// Unlike the real SDK, data is never read: any result but OK cancels, and OK signs in the
		// one known user.
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
			return;
		}
		accessToken = TEST_USER_TOKEN;
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
