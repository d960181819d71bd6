/*
 * Tests incoming SIP calls raised by pjsua.farEndIncomingCall, reading the app's reply from
 * pjsua.lastAnswerCode. The codes are 180 while ringing, 200 on answer, 486 when busy and 603 on
 * decline. The screens go from InCallActivity while ringing to CallpadActivity after answer, and
 * to KeypadActivity once the call is gone. Phone.waitRestart follows each ended call before the
 * next one.
 */
package com.milaren.android.phone;

import static org.junit.Assert.*;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.phone.CallpadActivity;
import com.milaren.android.icallapp.phone.InCallActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The incoming call. */
@RunWith(RobolectricTestRunner.class)
public class IncomingTest {

	/** Answer connects; a second call during it, or during a cellular call, gets 486 busy. */
	@Test
	public void answerAndBusy() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		int regs = pjsua.registrations();
		// The returned id is kept for farEndHangup at the end of the first call.
		int id = pjsua.farEndIncomingCall("5559876543");
		host.idle();
		assertTrue(host.top() instanceof InCallActivity);
		assertEquals("(555) 987-6543", Phone.text(host, R.id.callerText));
		assertEquals(180, pjsua.lastAnswerCode());
		host.screenshot("incall");
		Phone.click(host, R.id.answerButton);
		assertTrue(host.top() instanceof CallpadActivity);
		assertEquals("(555) 987-6543", Phone.text(host, R.id.callpadNumber));
		// Answering moves the reply from 180 to 200.
		assertEquals(200, pjsua.lastAnswerCode());
		Phone.keys(host, "5");
		assertEquals("5", pjsua.farEndDtmf());

		// A second call while the first is active gets 486 busy, and the callpad stays on top; an
		// id of 0 or more shows the call was created at all.
		assertTrue(pjsua.farEndIncomingCall("5550001111") >= 0);
		host.idle();
		assertEquals(486, pjsua.lastAnswerCode());
		assertTrue(host.top() instanceof CallpadActivity);
		pjsua.farEndHangup(id);
		// The busy reject needs no wait of its own; the wait follows only the hangup of the
		// answered call.
		Phone.waitRestart(host, regs);
		assertTrue(host.top() instanceof KeypadActivity);

		// The telephony shadow reports a cellular call off hook, so a SIP call now gets 486 and no
		// ringing screen.
		Shadows.shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		pjsua.farEndIncomingCall("5550001111");
		host.idle();
		assertEquals(486, pjsua.lastAnswerCode());
		assertTrue(host.top() instanceof KeypadActivity);
	}

	/** Decline ends the call (603) and the next call rings; a caller who gives up closes the screen. */
	@Test
	public void declineAndCallerHangsUp() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		int regs = pjsua.registrations();
		pjsua.farEndIncomingCall("5559876543");
		host.idle();
		Phone.click(host, R.id.declineButton);
		// Decline answers 603 and returns to the keypad with no call.
		assertEquals(603, pjsua.lastAnswerCode());
		assertTrue(host.top() instanceof KeypadActivity);
		assertFalse(Phone.onCall(host));
		Phone.waitRestart(host, regs);

		// Re-read because the declined call caused a restart.
		regs = pjsua.registrations();
		int id = pjsua.farEndIncomingCall("5559876543");
		host.idle();
		assertEquals(180, pjsua.lastAnswerCode());
		assertTrue(host.top() instanceof InCallActivity);
		// The caller gives up while ringing, so InCallActivity closes to the keypad without user
		// action.
		pjsua.farEndHangup(id);
		host.idle();
		assertTrue(host.top() instanceof KeypadActivity);
		Phone.waitRestart(host, regs);
		assertFalse(Phone.onCall(host));
	}
}
