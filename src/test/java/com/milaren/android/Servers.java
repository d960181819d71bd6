package com.milaren.android;

import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.settings.Settings;

import signin.SignInServer;

/**
 * The servers the app talks to, started once for all tests and the run: the sign-in server
 * stand-in in this JVM, and prosody through its start script.
 */
public class Servers {

	private static SignInServer signIn;

	/** A host for a fresh app, with the sign-in server's address set as the user would set it. */
	public static Host host() throws Exception {
		if (signIn == null) {
			Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("prosody did not start");
			}
			signIn = SignInServer.start(0);
		}
		Host host = new Host();
		host.setPreference(Settings.KEY_LOGIN_URL, signIn.getUrl());
		return host;
	}

	/**
	 * A host whose app was started from the launcher with the user's stored credentials and
	 * reached the keypad, its chat service signed in to prosody.
	 */
	public static Host signedIn(String user, String password) throws Exception {
		Host host = host();
		Settings settings = ((ICallApplication) host.app).getSettings();
		settings.setIcallUsername(user);
		settings.setIcallPassword(password);
		host.launch();
		host.waitFor("keypad", () -> host.top() instanceof KeypadActivity);
		ICallApplication app = (ICallApplication) host.app;
		host.waitFor("chat sign-in", () -> app.getChatService().isLoggedIn());
		return host;
	}
}
