/*
 * Runs SIP calls from the keypad through the callpad to their end, using pjsua's farEnd* calls to
 * answer, hang up or ring from the other side. Each test records pjsua.registrations() before
 * dialling and passes it to Phone.waitRestart after the call. waitRestart blocks until the count
 * has grown and exactly one account is left. The checks cover audio mode, wake lock, mute levels,
 * hold, speaker and the add-contact intent. Recents are checked in the same app and, after a
 * far-end hangup, in a second host that reads them back from disk.
 */
package com.milaren.android.phone;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;
import android.provider.ContactsContract;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.phone.CallpadActivity;
import com.milaren.android.icallapp.phone.InCallActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.phone.RecentsListActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The call in progress, and the ended call in recents. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

	/**
	 * Fills a new info struct on each call, so state is read again after every click.
	 */
	private static pjsua_call_info info(int id) {
		pjsua_call_info info = new pjsua_call_info();
		pjsua.call_get_info(id, info);
		return info;
	}

	private static pjsua_call_media_status media(int id) {
		return info(id).getMedia_status();
	}

	@Test
	public void callpadKeysTogglesAndEnd() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// Baseline taken before dialling, so waitRestart can tell a registration made after the
		// call.
		int regs = pjsua.registrations();
		Phone.keys(host, "5551234567");
		Phone.press(host, R.id.placeCall);
		host.waitFor("callpad", () -> host.top() instanceof CallpadActivity);
		// Ten digits are formatted as (555) 123-4567.
		assertEquals("(555) 123-4567", Phone.text(host, R.id.callpadNumber));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// callId casts the top activity to CallpadActivity, so it works only while the callpad is
		// shown.
		int id = Phone.callId(host);
		pjsua.farEndAnswer(id);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		Phone.keys(host, "1#9");
		assertEquals("1#9", pjsua.farEndDtmf());
		Phone.click(host, R.id.muteButton);
		// The call's conference slot; the assertion messages below treat slot 0 as the sound
		// device.
		int slot = info(id).getConf_slot();
		// Mute must silence only the call's transmit level, 0, while what the call receives and
		// the sound device's own levels stay at 1.
		assertEquals("what the far end hears", 0f, pjsua.txLevel(slot), 0);
		assertEquals("what the far end says", 1f, pjsua.rxLevel(slot), 0);
		assertEquals("the sound device's level", 1f, pjsua.rxLevel(0), 0);
		assertEquals(1f, pjsua.txLevel(0), 0);
		Phone.click(host, R.id.holdButton);
		assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD, media(id));
		Phone.click(host, R.id.speakerButton);
		assertTrue(audio.isSpeakerphoneOn());
		host.screenshot("callpad");
		Phone.press(host, R.id.addContact);
		// During a call the contact number is the digits with a plus and no formatting,
		// "+5551234567", unlike the keypad's "+(555) 123-4567".
		assertEquals("+5551234567", host.external.get(host.external.size() - 1).getStringExtra(ContactsContract.Intents.Insert.PHONE));
		Phone.click(host, R.id.muteButton);
		// Unmuting sets the transmit level to 0.8, not 1, checked with a 0.001 tolerance.
		assertEquals(0.8f, pjsua.txLevel(slot), 0.001);
		assertEquals(1f, pjsua.rxLevel(slot), 0);
		Phone.click(host, R.id.holdButton);
		assertEquals(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, media(id));
		Phone.click(host, R.id.speakerButton);
		assertFalse(audio.isSpeakerphoneOn());

		Phone.click(host, R.id.endButton);
		assertTrue(host.top() instanceof KeypadActivity);
		// Ending the call returns to an empty keypad, normal audio mode and a released wake lock.
		assertEquals("", Phone.number(host));
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Recents are opened only after the stack has restarted.
		Phone.waitRestart(host, regs);
		Phone.menu(host, R.id.itemRecents);
		assertTrue(host.texts().contains("(555) 123-4567"));
	}

	/** The far end hangs up; the call is saved to disk and read again by the restarted app. */
	@Test
	public void farEndHangupLoggedAcrossRestart() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		int regs = pjsua.registrations();
		Phone.keys(host, "5551234567");
		Phone.press(host, R.id.placeCall);
		host.waitFor("callpad", () -> host.top() instanceof CallpadActivity);
		int id = Phone.callId(host);
		pjsua.farEndAnswer(id);
		pjsua.farEndHangup(id);
		Phone.waitRestart(host, regs);
		assertTrue(host.top() instanceof KeypadActivity);
		assertEquals("", Phone.number(host));
		assertFalse(Phone.onCall(host));
		// After a far-end hangup the RecentCalls file in the private iCallData directory must be
		// non-empty.
		assertTrue(new File(host.app.getDir("iCallData", Context.MODE_PRIVATE), "RecentCalls").length() > 0);

		// A second signed-in host must show the call from the file written by the first.
		Host restarted = Servers.signedIn("carol", "carolpw");
		Phone.menu(restarted, R.id.itemRecents);
		assertTrue(restarted.top() instanceof RecentsListActivity);
		assertTrue(restarted.texts().toString(), restarted.texts().contains("(555) 123-4567"));
	}

	/** Back leaves the callpad during the call; when the far end hangs up, the app is off the call. */
	@Test
	public void callLeftWithBackEndsOnFarEndHangup() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		int regs = pjsua.registrations();
		Phone.keys(host, "5551234567");
		Phone.press(host, R.id.placeCall);
		host.waitFor("callpad", () -> host.top() instanceof CallpadActivity);
		int id = Phone.callId(host);
		pjsua.farEndAnswer(id);
		// Back leaves the callpad, but the call must go on.
		host.back();
		assertTrue(Phone.onCall(host));
		pjsua.farEndHangup(id);
		// The idle lets the app handle the hangup before its state is checked.
		host.idle();
		assertEquals("", Phone.number(host));
		assertFalse(Phone.onCall(host));
		Phone.waitRestart(host, regs);
		// After the restart a new incoming call must still ring, 180, and show InCallActivity, so
		// nothing of the old call is left.
		pjsua.farEndIncomingCall("5559876543");
		host.idle();
		assertEquals(180, pjsua.lastAnswerCode());
		assertTrue(host.top() instanceof InCallActivity);
		// Re-read because declining starts another restart.
		regs = pjsua.registrations();
		Phone.click(host, R.id.declineButton);
		Phone.waitRestart(host, regs);
	}
}
