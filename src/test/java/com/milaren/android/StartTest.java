/*
 * Launches a fresh app against the shared servers and checks that the login screen shows its login
 * button and Facebook checkbox. When the icall.user system property is set, the test types that
 * user and the icall.password value into the login fields and clicks login. A screenshot named
 * start is taken on both paths.
 */
package com.milaren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.milaren.android.icallapp.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher and writes target/start.png and target/start.txt.
 * With -Dicall.user and -Dicall.password it signs in through the login screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensLoginOrSignsIn() throws Exception {
		// Servers.host sets the login URL preference before launch, so the login screen signs in
		// against the in-JVM sign-in server.
		Host host = Servers.host();
		host.launch();
		LoginActivity login = host.top(LoginActivity.class);
		assertTrue("login screen: " + host.top(), login != null);
		assertTrue(login.findViewById(R.id.loginButton).isShown());
		assertTrue(((CheckBox) login.findViewById(R.id.useFacebook)).isShown());
		String user = System.getProperty("icall.user");
		if (user != null) {
			((EditText) login.findViewById(R.id.editTextlogin)).append(user);
			((EditText) login.findViewById(R.id.editTextPassword)).append(System.getProperty("icall.password", ""));
			login.findViewById(R.id.loginButton).performClick();
			// Either a different top activity or a shown dialog ends the wait, so the test goes on
			// to the screenshot whichever screen the sign-in leads to.
			host.waitFor("the screen after sign-in", () -> host.top() != login || host.dialog() != null);
		}
		host.screenshot("start");
		// The version text is checked only on the path that stayed on the login screen.
		if (user == null) {
			assertEquals("Version 1.0", ((android.widget.TextView) login.findViewById(R.id.versionNumberText)).getText().toString());
		}
	}
}
