/*
 * Covers how the app handles incoming messages and contact requests. While the app is hidden with
 * FarEnd.home, it posts notifications whose content intents open the sender's chat or the request.
 * While the keypad is shown, a request asks at once in a dialog. Accepting a request is checked by
 * assertBuddies on grace's roster, on frank's server roster group and on the app's ChatUser. heidi
 * is a third account, signed in only by the first test and disconnected in @After.
 */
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

/** Chat notifications while the app is hidden, and subscription requests. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	private Host host;
	private FarEnd grace, heidi;

	@After
	public void end() {
		// Closes the app's chat service and grace; heidi is closed separately because only one
		// test creates her.
		FarEnd.end(host, grace);
		if (heidi != null) {
			heidi.conn.disconnect();
		}
	}

	/**
	 * signIn(false) leaves frank and grace with empty rosters, so grace's request is new;
	 * signIn(true) makes them mutual contacts first.
	 */
	private void signIn(boolean buddies) throws Exception {
		grace = FarEnd.grace(buddies);
		host = Servers.signedIn("frank", "frankpw");
		FarEnd.up(host);
	}

	/**
	 * A subscribe presence from grace addressed to frank's bare address asks to add him as a
	 * contact.
	 */
	private void subscribe() {
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(FarEnd.FRANK);
		grace.conn.sendPacket(subscribe);
	}

	/** Waits for the notification with this ticker and starts its content intent, as tapping it does. */
	private Notification open(int id, String ticker) {
		// The wait matches the ticker as well as the id because one id is reused: in the first
		// test grace's notification already holds it when heidi's arrives.
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.waitFor(ticker, () -> shadowOf(nm).getNotification(id) != null
				&& ticker.equals(shadowOf(nm).getNotification(id).tickerText.toString()));
		Notification n = shadowOf(nm).getNotification(id);
		// Tapping is replaced by starting the intent wrapped in the notification's PendingIntent,
		// which the Robolectric shadow exposes.
		host.start(shadowOf(n.contentIntent).getSavedIntent());
		return n;
	}

	/** grace accepted: frank is her contact; frank's server roster has her in Buddies. */
	private void assertBuddies() throws Exception {
		// grace's entry for frank leaves type none once frank's side has accepted; FarEnd.waitFor
		// gives up after 10 seconds.
		FarEnd.waitFor(() -> {
			RosterEntry e = grace.conn.getRoster().getEntry(FarEnd.FRANK);
			return e != null && e.getType() != RosterPacket.ItemType.none;
		});
		// A separate connection with resource "check" reads frank's roster as the server stores
		// it, not as the app holds it. It is closed before the assertions, so a failure does not
		// leave it open.
		FarEnd frank = new FarEnd("frank", "frankchat", "check");
		RosterEntry entry = frank.conn.getRoster().getEntry(FarEnd.GRACE);
		frank.conn.disconnect();
		// Only the first group is read; the request must land frank's new contact in "Buddies".
		assertEquals("Buddies", entry.getGroups().iterator().next().getName());
		// The app's in-memory roster must agree with the server.
		ChatUser user = ((ICallApplication) host.app).getChatService().getChatRoster().getChatUsers().get(FarEnd.GRACE);
		assertEquals("Buddies", user.getChatGroups().get(0).getName());
	}

	/** A contact writes, then a stranger: the notification shown opens the stranger's chat. */
	@Test
	public void hiddenMessagesNotifyTheirOwnSender() throws Exception {
		signIn(true);
		heidi = new FarEnd("heidi", "heidichat", "far");
		// Home is pressed before any message, so both messages arrive while no activity of the app
		// is visible.
		FarEnd.home(host);
		grace.send(FarEnd.FRANK, "psst");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waiting for grace's notification first makes heidi's message the second; open then waits
		// for the ticker "hello?" on the same id.
		host.waitFor("grace's notification", () -> shadowOf(nm).getNotification(NotifyManager.NOTIFYID_MSG_IN) != null);
		heidi.send(FarEnd.FRANK, "hello?");
		Notification n = open(NotifyManager.NOTIFYID_MSG_IN, "hello?");
		// Both the notification's title and the chat it opens name heidi, so the later sender
		// replaces grace.
		assertEquals("heidi@localhost", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		ChatActivity chat = host.top(ChatActivity.class);
		assertEquals("heidi@localhost", chat.getCurrentChatSession().getChatName());
		assertTrue(host.texts().contains("hello?"));
	}

	@Test
	public void hiddenSubscriptionNotifies() throws Exception {
		signIn(false);
		FarEnd.home(host);
		subscribe();
		open(NotifyManager.NOTIFYID_SUB_REQ, "Contact add requested from " + FarEnd.GRACE);
		// In the hidden case the notification opens ChatActivity with the new-chat-user action,
		// which shows the add-contact question.
		assertEquals(ChatIntent.ACTION_NEW_CHAT_USER, host.top(ChatActivity.class).getIntent().getAction());
		assertTrue(host.texts().contains("Add contact: grace@localhost\nto chat roster?"));
		FarEnd.press(host, DialogInterface.BUTTON_POSITIVE);
		assertBuddies();
	}

	@Test
	public void shownSubscriptionAdds() throws Exception {
		signIn(false);
		subscribe();
		// In the shown case no notification is needed: the dialog appears over the keypad that is
		// already on top.
		host.waitFor("dialog", () -> host.dialog() != null);
		assertTrue(host.top() instanceof KeypadActivity);
		assertTrue(host.texts().contains("Add contact: grace@localhost\nto chat roster?"));
		FarEnd.press(host, DialogInterface.BUTTON_POSITIVE);
		assertBuddies();
	}
}
