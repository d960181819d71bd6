package com.milaren.android.phone;

import static org.junit.Assert.*;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.phone.KeypadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;

/** A call the stack refuses is shown to the user once. */
@RunWith(RobolectricTestRunner.class)
public class IncidentTest {

	@Test
	public void failedCallShownOnce() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		// The SIP account is gone: the stack refuses to make the call.
		assertEquals(0, pjsua.acc_del(0));
		Phone.keys(host, "5551234567");
		Phone.press(host, R.id.placeCall);
		// A refused call leaves the keypad on top, with no callpad.
		assertTrue(host.top() instanceof KeypadActivity);
		assertTrue(host.texts().toString(), host.texts().contains("Unable to place call:\n(555) 123-4567"));
		// After confirming, opening Recents and going back must not bring the alert back.
		Phone.confirm(host);
		Phone.menu(host, R.id.itemRecents);
		host.back();
		assertTrue(host.top() instanceof KeypadActivity);
		assertNull(host.dialog());
	}
}
