package com.milaren.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.milaren.android.Host;
import com.milaren.android.Servers;
import com.milaren.android.common.NotifyManager;
import com.milaren.android.comms.xmpp.ChatUser;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.messaging.ChatActivity;
import com.milaren.android.icallapp.messaging.ChatIntent;
import com.milaren.android.icallapp.phone.KeypadActivity;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat notifications while the app is hidden (job 15), and subscription requests (job 11). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	private Host host;
	private FarEnd grace;

	@After
	public void end() {
		FarEnd.end(host, grace);
	}

	private void signIn(boolean buddies) throws Exception {
		grace = FarEnd.grace(buddies);
		host = Servers.signedIn("frank", "frankpw");
		FarEnd.up(host);
	}

	private void subscribe() {
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(FarEnd.FRANK);
		grace.conn.sendPacket(subscribe);
	}

	/** Waits for the notification and starts its content intent, as tapping it does. */
	private Notification open(int id) {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor("notification", () -> shadowOf(nm).getNotification(id) != null);
		Notification n = shadowOf(nm).getNotification(id);
		host.start(shadowOf(n.contentIntent).getSavedIntent());
		return n;
	}

	/** grace accepted: frank is her contact; frank's server roster has her in Buddies. */
	private void assertBuddies() throws Exception {
		FarEnd.waitFor(() -> {
			RosterEntry e = grace.conn.getRoster().getEntry(FarEnd.FRANK);
			return e != null && e.getType() != RosterPacket.ItemType.none;
		});
		FarEnd frank = new FarEnd("frank", "frankchat", "check");
		RosterEntry entry = frank.conn.getRoster().getEntry(FarEnd.GRACE);
		frank.conn.disconnect();
		assertEquals("Buddies", entry.getGroups().iterator().next().getName());
		ChatUser user = ((ICallApplication) host.app).getChatService().getChatRoster().getChatUsers().get(FarEnd.GRACE);
		assertEquals("Buddies", user.getChatGroups().get(0).getName());
	}

	@Test
	public void hiddenMessageNotifies() throws Exception {
		signIn(true);
		FarEnd.home(host);
		grace.send(FarEnd.FRANK, "psst");
		Notification n = open(NotifyManager.NOTIFYID_MSG_IN);
		assertEquals("psst", n.tickerText.toString());
		ChatActivity chat = host.top(ChatActivity.class);
		assertEquals(FarEnd.GRACE, chat.getCurrentChatSession().getChatName());
		assertTrue(host.texts().contains("psst"));
	}

	@Test
	public void hiddenSubscriptionNotifies() throws Exception {
		signIn(false);
		FarEnd.home(host);
		subscribe();
		open(NotifyManager.NOTIFYID_SUB_REQ);
		assertEquals(ChatIntent.ACTION_NEW_CHAT_USER, host.top(ChatActivity.class).getIntent().getAction());
		assertTrue(host.texts().contains("Add contact: grace@localhost\nto chat roster?"));
		FarEnd.press(host, DialogInterface.BUTTON_POSITIVE);
		assertBuddies();
	}

	@Test
	public void shownSubscriptionAdds() throws Exception {
		signIn(false);
		subscribe();
		host.waitFor("dialog", () -> host.dialog() != null);
		assertTrue(host.top() instanceof KeypadActivity);
		assertTrue(host.texts().contains("Add contact: grace@localhost\nto chat roster?"));
		FarEnd.press(host, DialogInterface.BUTTON_POSITIVE);
		assertBuddies();
	}
}
