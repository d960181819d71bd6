/*
 * Opens the registration screen from the login screen's new-account link and calls the WebView's
 * "AndiCall" object directly, as the registration page's script would. A good registration shows a
 * dialog with the page's message, and its OK signs in with the user name and password the page
 * passed, reaching the keypad and a chat sign-in. A bad registration shows its message, and OK
 * returns to the login screen without storing a user name.
 */
package com.milaren.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.login.LoginActivity;
import com.milaren.android.icallapp.login.RegisterActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The registration page's calls to AndiCall. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * The page's call to AndiCall.method: the WebView bridge reaches only methods annotated
	 * JavascriptInterface when the app targets API 17 or later, as the manifest does.
	 */
	private static void page(Object andiCall, String method, Object... args) throws Exception {
		// Takes the first public method with that name that carries the annotation; overloads are
		// not told apart by argument types, and invoke throws if the arguments do not fit.
		for (Method m : andiCall.getClass().getMethods()) {
			if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.invoke(andiCall, args);
				return;
			}
		}
		// Reached both when no method has that name and when the method lacks the annotation.
		throw new AssertionError("AndiCall." + method + " is not exposed to the page");
	}

	/** Opens the registration screen from the login screen and gives what the page calls. */
	private static Object andiCall(Host host) {
		LoginActivity login = (LoginActivity) host.launch();
		login.findViewById(R.id.textNewAccount).performClick();
		host.idle();
		RegisterActivity register = host.top(RegisterActivity.class);
		assertNotNull(register);
		// Robolectric's WebView shadow keeps each object added with addJavascriptInterface under
		// its name.
		return shadowOf((WebView) register.findViewById(R.id.webview)).getJavascriptInterface("AndiCall");
	}

	@Test
	public void goodRegistrationSignsIn() throws Exception {
		Host host = Servers.host();
		// Arguments in the order the page passes them: welcome message, user name, password.
		page(andiCall(host), "completedGoodRegistration", "Welcome bob", "bob", "secret");
		host.idle();
		assertTrue(host.texts().contains("Registration complete"));
		assertTrue(host.texts().contains("Welcome bob"));
		SignInTest.ok(host);
		host.waitFor("keypad", () -> host.top() instanceof KeypadActivity);
		ICallApplication app = (ICallApplication) host.app;
		assertEquals("bob", app.getSettings().getIcallUsername());
		host.waitFor("chat sign-in", () -> app.getChatService().isLoggedIn());
	}

	@Test
	public void badRegistrationShowsDialogThenLeaves() throws Exception {
		Host host = Servers.host();
		page(andiCall(host), "completedBadRegistration", "Name taken");
		host.idle();
		assertTrue(host.texts().contains("Registration incomplete"));
		assertTrue(host.texts().contains("Name taken"));
		SignInTest.ok(host);
		assertTrue(host.top() instanceof LoginActivity);
		// An unset user name reads as the empty string, not null.
		assertEquals("", ((ICallApplication) host.app).getSettings().getIcallUsername());
	}
}
