/*
 * Checks that presence sent by grace reaches the app's ChatUser for her. First the status text and
 * away mode, then the audio and video flags of a PresenceCap packet. Last, a new vCard photo that
 * is announced by a plain available presence. Every wait polls the one ChatUser fetched at the
 * start, so the roster has to update that same object or the waits time out.
 */
package com.milaren.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milaren.android.Host;
import com.milaren.android.Servers;
import com.milaren.android.comms.xmpp.AvatarManager;
import com.milaren.android.comms.xmpp.ChatPresence;
import com.milaren.android.comms.xmpp.ChatUser;
import com.milaren.android.comms.xmpp.smack.PresenceCap;
import com.milaren.android.icallapp.ICallApplication;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The far end's presence in the roster: available, away, capabilities, avatar. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

	private Host host;
	private FarEnd grace;

	@After
	public void end() {
		// Closes the app's chat service and grace's connection even when an assertion failed.
		FarEnd.end(host, grace);
	}

	@Test
	public void presenceCapsAndAvatar() throws Exception {
		grace = FarEnd.grace(true);
		host = Servers.signedIn("frank", "frankpw");
		FarEnd.up(host);
		// Fetched only after FarEnd.up; with buddies set up, grace is a roster contact, so the
		// lookup by her bare address is expected to find her.
		ChatUser user = ((ICallApplication) host.app).getChatService().getChatRoster().getChatUsers().get(FarEnd.GRACE);

		grace.conn.sendPacket(new Presence(Presence.Type.available, "here", 0, Presence.Mode.available));
		// The wait matches the status "here" and not only a non-null presence, so it is tied to
		// this packet and not to one the user already had.
		host.waitFor("available", () -> user.getPresence() != null && "here".equals(user.getPresence().getStatus()));
		assertTrue(user.getPresence().isAvailable());
		assertFalse(user.getPresence().isAway());
		grace.conn.sendPacket(new Presence(Presence.Type.available, "out", 0, Presence.Mode.away));
		host.waitFor("away", () -> user.getPresence().isAway());
		// A plain Presence carries no capabilities, so the audio flag stays false until the
		// PresenceCap below.
		assertFalse(user.getPresence().isAudioCapable());

		PresenceCap caps = new PresenceCap(Presence.Type.available);
		caps.setAudioCapable(true);
		caps.setVideoCapable(true);
		grace.conn.sendPacket(caps);
		host.waitFor("caps", () -> user.getPresence().isAudioCapable());
		ChatPresence presence = user.getPresence();
		// The caps packet has type available and no away mode, so the earlier away state is
		// expected to clear along with the flags being set.
		assertTrue(presence.isVideoCapable() && presence.isAvailable() && !presence.isAway());

		VCard vCard = new VCard();
		vCard.setNickName("grace");
		vCard.setAvatar(FarEnd.png(0xcc3366));
		vCard.save(grace.conn);
		// The new photo is announced by sending presence after saving the vCard; the wait below
		// then expects the app to have fetched it.
		grace.conn.sendPacket(new Presence(Presence.Type.available));
		host.waitFor("avatar", () -> user.getAvatarPhoto() != null);
		// The hash the app records must equal the one Smack computes for the saved avatar, and the
		// width 48 matches FarEnd.png's image size.
		assertEquals(vCard.getAvatarHash(), user.getPhotoHash());
		assertEquals(48, user.getAvatarPhoto().getWidth());
		// The photo must also be held by AvatarManager, keyed by grace's bare address.
		assertNotNull("cached", AvatarManager.getInstance(null).getAvatarPhoto(FarEnd.GRACE));
	}
}
