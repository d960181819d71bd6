/*
 * Covers the login screen's Facebook checkbox against the stub servers from Servers.host. The
 * first test checks that ticking the box clears and disables the user and password fields and that
 * unticking enables them again, then signs in with the box ticked and checks the token and chat
 * user name stored in settings. The second turns Facebook sign-in off in the preferences before
 * launch and checks that the same steps end on a new login screen with no token stored.
 */
package com.milaren.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.login.LoginActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Facebook sign-in from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Test
	public void tickingFacebookLocksFieldsAndSignsInThroughToken() throws Exception {
		Host host = Servers.host();
		LoginActivity login = (LoginActivity) host.launch();
		// Typed first so that the clearing done by the tick can be seen.
		SignInTest.type(login, "bob", "secret");
		CheckBox box = (CheckBox) login.findViewById(R.id.useFacebook);
		View user = login.findViewById(R.id.editTextlogin);
		View password = login.findViewById(R.id.editTextPassword);
		box.performClick();
		assertEquals("", SignInTest.field(login, R.id.editTextlogin));
		assertEquals("", SignInTest.field(login, R.id.editTextPassword));
		assertFalse(user.isEnabled() || password.isEnabled());
		box.performClick();
		assertTrue(user.isEnabled() && password.isEnabled());
		// The third click leaves the box ticked for the sign-in below.
		box.performClick();

		login.findViewById(R.id.loginButton).performClick();
		host.waitFor("keypad", () -> host.top() instanceof KeypadActivity);
		Settings settings = ((ICallApplication) host.app).getSettings();
		// The token and chat user name come from the sign-in server stub, not from the typed name,
		// which the tick cleared.
		assertEquals("fb-token-alice", settings.getFacebookAccessToken());
		assertEquals("alice", settings.getXmppUsername());
	}

	@Test
	public void facebookDisabledInSettingsSignsInWithFieldsOnly() throws Exception {
		Host host = Servers.host();
		// Committed before launch so the login screen reads the setting when it is created.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(Settings.KEY_FACEBOOK_LOGIN, false).commit();
		LoginActivity login = (LoginActivity) host.launch();
		login.findViewById(R.id.useFacebook).performClick();
		login.findViewById(R.id.loginButton).performClick();
		// The sign-in falls back to the empty fields and fails, so a new login screen replaces
		// this one.
		host.waitFor("login screen again", () -> host.top() != login);
		assertNotNull(host.top(LoginActivity.class));
		assertEquals(null, ((ICallApplication) host.app).getSettings().getFacebookAccessToken());
	}
}
