/*
 * Tests the dial keypad. Digit keys format the number and play a DTMF tone, and the back key
 * deletes one digit. Add contact sends an insert-or-edit intent. A tel: DIAL intent only fills the
 * number, while CALL dials. A number the SIP check refuses shows an alert and places no call.
 */
package com.milaren.android.phone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.phone.CallpadActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** The keypad. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

	@Test
	public void keysFormatDeleteAndAddContact() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		Phone.keys(host, "5551234567");
		assertEquals("(555) 123-4567", Phone.number(host));
		// The last tone played matches the last digit pressed, 7.
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		assertEquals(ToneGenerator.TONE_DTMF_7, tones.get(tones.size() - 1).type());
		host.screenshot("keypad");
		// Deleting one digit leaves "(555) 123-456", still formatted.
		Phone.press(host, R.id.backButton);
		assertEquals("(555) 123-456", Phone.number(host));
		Phone.keys(host, "7");
		Phone.press(host, R.id.addContact);
		Intent add = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, add.getType());
		// The keypad passes the number as shown, with a plus in front: "+(555) 123-4567".
		assertEquals("+(555) 123-4567", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertFalse(Phone.onCall(host));
	}

	/** DIAL only fills the number; CALL dials at once, and not again when the keypad shows after the call. */
	@Test
	public void telIntents() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		host.start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5559876543")));
		assertTrue(host.top() instanceof KeypadActivity);
		// DIAL fills the keypad but places no call.
		assertEquals("(555) 987-6543", Phone.number(host));
		assertFalse(Phone.onCall(host));
		// A dialler encodes the international plus sign as %2B; the keypad shows digits only.
		host.start(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+15559876543", null)));
		// With eleven digits the (555) format is not applied.
		assertEquals("15559876543", Phone.number(host));

		int regs = pjsua.registrations();
		// CALL goes straight to the callpad without a press on placeCall.
		host.start(new Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234567")));
		host.waitFor("callpad", () -> host.top() instanceof CallpadActivity);
		assertEquals("(555) 123-4567", Phone.text(host, R.id.callpadNumber));
		int id = Phone.callId(host);
		pjsua.farEndAnswer(id);
		pjsua.farEndHangup(id);
		Phone.waitRestart(host, regs);
		assertTrue(host.top() instanceof KeypadActivity);
		// The keypad shown after the call is empty, and a second call is not started from the same
		// CALL intent.
		assertEquals("", Phone.number(host));
		assertFalse(Phone.onCall(host));
	}

	@Test
	public void numberTheSipCheckRefusesGivesAlert() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		// "12#" must give the invalid-number alert, leave the keypad on top and start no call.
		host.start(new Intent(Intent.ACTION_CALL, Uri.parse("tel:12#")));
		assertTrue(host.texts().toString(), host.texts().contains("Invalid phone number:\n12#"));
		assertTrue(host.top() instanceof KeypadActivity);
		assertFalse(Phone.onCall(host));
	}
}
