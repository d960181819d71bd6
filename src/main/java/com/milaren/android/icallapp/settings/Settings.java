/*
 * Wraps the default shared preferences with a typed getter and setter for each key. The public
 * keys are the ones the settings screen edits; the private keys hold the account names, passwords,
 * domains and the Facebook token that sign-in stores. Each write commits at once, so a value is
 * stored before its setter returns. Unset values come back as an empty string, except the token
 * (null), its expiry (0), the login URL (its default) and the booleans (their own defaults).
 */
package com.milaren.android.icallapp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milaren.android.BuildConfig;

/**
 * The app's settings, kept in the default shared preferences: the user's choices from
 * PrefsActivity and the accounts that sign-in stores.
 */
public class Settings {

	/**
	 * Public because the settings screen looks preferences up by these same keys.
	 */
	public static final String KEY_PLAY_DIAL_TONE = "play_dial_tone";
	public static final String KEY_XMPP_TLS = "xmpp_tls";
	public static final String KEY_FACEBOOK_LOGIN = "facebook_login";
	public static final String KEY_LOGIN_URL = "login_url";

	private static final String KEY_ICALL_USERNAME = "icall_username";
	private static final String KEY_ICALL_PASSWORD = "icall_password";
	private static final String KEY_FACEBOOK_TOKEN = "facebook_access_token";
	private static final String KEY_FACEBOOK_EXPIRES = "facebook_token_expires";
	private static final String KEY_XMPP_USERNAME = "xmpp_username";
	private static final String KEY_XMPP_PASSWORD = "xmpp_password";
	private static final String KEY_XMPP_DOMAIN = "xmpp_domain";
	private static final String KEY_SIP_USERNAME = "sip_username";
	private static final String KEY_SIP_PASSWORD = "sip_password";
	private static final String KEY_SIP_DOMAIN = "sip_domain";

	/**
	 * Used until the user enters another address in the settings screen.
	 */
	public static final String DEFAULT_LOGIN_URL = "https://my.voiceapp.example/login";

	private SharedPreferences prefs;

	public Settings(Context context) {
		// The default file is the one a PreferenceActivity writes for its XML preferences, so the
		// user's choices are read here without copying.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private String getString(String key) {
		// A missing key reads as an empty string, never null, so callers test for emptiness.
		return prefs.getString(key, "");
	}

	private void putString(String key, String value) {
		// commit is synchronous: the value is written before the call returns, and the calling
		// thread waits for it.
		prefs.edit().putString(key, value).commit();
	}

	public boolean isProductionBuild() {
		// Any build that is not a debug build counts as production.
		return !BuildConfig.DEBUG;
	}

	public boolean isPlayDialTone() {
		// When never set, the dial tone is on, TLS is off and Facebook sign-in is on.
		return prefs.getBoolean(KEY_PLAY_DIAL_TONE, true);
	}

	public boolean isUsingXmppTls() {
		return prefs.getBoolean(KEY_XMPP_TLS, false);
	}

	public boolean isFacebookLoginEnabled() {
		return prefs.getBoolean(KEY_FACEBOOK_LOGIN, true);
	}

	public String getLoginUrl() {
		return prefs.getString(KEY_LOGIN_URL, DEFAULT_LOGIN_URL);
	}

	public String getIcallUsername() {
		return getString(KEY_ICALL_USERNAME);
	}

	public void setIcallUsername(String username) {
		putString(KEY_ICALL_USERNAME, username);
	}

	public String getIcallPassword() {
		return getString(KEY_ICALL_PASSWORD);
	}

	public void setIcallPassword(String password) {
		putString(KEY_ICALL_PASSWORD, password);
	}

	public String getFacebookAccessToken() {
		// Reads null rather than an empty string when unset, so a missing token can be told apart.
		return prefs.getString(KEY_FACEBOOK_TOKEN, null);
	}

	public void setFacebookAccessToken(String token) {
		putString(KEY_FACEBOOK_TOKEN, token);
	}

	public long getFacebookTokenExpires() {
		// 0 when no expiry has been stored.
		return prefs.getLong(KEY_FACEBOOK_EXPIRES, 0);
	}

	public void setFacebookTokenExpires(long expires) {
		// The expiry is a long, so it is written directly rather than through putString.
		prefs.edit().putLong(KEY_FACEBOOK_EXPIRES, expires).commit();
	}

	public void clearFacebookToken() {
		// Both keys are removed in one edit and one commit.
		prefs.edit().remove(KEY_FACEBOOK_TOKEN).remove(KEY_FACEBOOK_EXPIRES).commit();
	}

	public String getXmppUsername() {
		return getString(KEY_XMPP_USERNAME);
	}

	public void setXmppUsername(String username) {
		putString(KEY_XMPP_USERNAME, username);
	}

	public String getXmppPassword() {
		return getString(KEY_XMPP_PASSWORD);
	}

	public void setXmppPassword(String password) {
		putString(KEY_XMPP_PASSWORD, password);
	}

	public String getXmppDomain() {
		return getString(KEY_XMPP_DOMAIN);
	}

	public void setXmppDomain(String domain) {
		putString(KEY_XMPP_DOMAIN, domain);
	}

	public String getSipUsername() {
		return getString(KEY_SIP_USERNAME);
	}

	public void setSipUsername(String username) {
		putString(KEY_SIP_USERNAME, username);
	}

	public String getSipPassword() {
		return getString(KEY_SIP_PASSWORD);
	}

	public void setSipPassword(String password) {
		putString(KEY_SIP_PASSWORD, password);
	}

	public String getSipDomain() {
		return getString(KEY_SIP_DOMAIN);
	}

	public void setSipDomain(String domain) {
		putString(KEY_SIP_DOMAIN, domain);
	}
}
