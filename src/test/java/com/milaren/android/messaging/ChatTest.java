/*
 * Tests chat between the app, signed in as frank, and a far-end account that FarEnd drives to send
 * and receive XMPP messages. openChat starts ChatActivity through the app's ActivityManager and
 * waits until a new ChatActivity is on top. The tests cover sending and replying, sessions kept
 * after leaving the screen, and the incoming-message dialog over another chat or screen. They also
 * cover sending after a network switch and opening a chat from imto SENDTO links. After each test,
 * end passes both the host and the far end to FarEnd.end.
 */
package com.milaren.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.common.ActivityManager;
import com.milaren.android.comms.xmpp.ChatEntry;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.messaging.ChatActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.settings.SettingsTest;

import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat: send, receive, sessions kept, the incoming-message dialog, imto: SENDTO. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private Host host;
	private FarEnd grace;

	@After
	public void end() {
		// Either field may still be null if a test failed early; both are passed as they are.
		FarEnd.end(host, grace);
	}

	private Host signIn() throws Exception {
		host = Servers.signedIn("frank", "frankpw");
		FarEnd.up(host);
		return host;
	}

	/** Opens the chat as a contact's Chat action does. */
	private ChatActivity openChat(String chatName) {
		Object before = host.top();
		ActivityManager.getInstance((ICallApplication) host.app).startChatActivity(chatName);
		// The wait requires a top activity other than the one before, so a ChatActivity already on
		// top does not end the wait at once.
		host.waitFor("chat", () -> host.top() != before && host.top() instanceof ChatActivity);
		return host.top(ChatActivity.class);
	}

	@Test
	public void sendReceiveAndKeepSession() throws Exception {
		grace = FarEnd.grace(true);
		signIn();
		ChatActivity chat = openChat(FarEnd.GRACE);
		((EditText) chat.findViewById(R.id.editTextOut)).append("hello grace");
		chat.findViewById(R.id.buttonSend).performClick();
		// The far end receives the message from the app's account, as its bare address shows, and
		// the input field is cleared after sending.
		Message m = grace.receive();
		assertEquals("hello grace", m.getBody());
		assertEquals(FarEnd.FRANK, StringUtils.parseBareAddress(m.getFrom()));
		assertEquals("", ((EditText) chat.findViewById(R.id.editTextOut)).getText().toString());
		grace.send(m.getFrom(), "hi frank");
		ListView list = (ListView) chat.findViewById(R.id.chatList);
		// Two rows means the sent message plus the reply.
		host.waitFor("reply", () -> list.getChildCount() == 2);
		host.screenshot("chat");
		View ours = list.getChildAt(0), theirs = list.getChildAt(1);
		// Our row uses the right-hand text and avatar with the left text gone. Their row uses the
		// left text, with a placeholder avatar that has a background but no image.
		assertTrue(ours.findViewById(R.id.chatRightText).isShown());
		assertNotNull("our avatar", ((ImageView) ours.findViewById(R.id.rightAvatar)).getDrawable());
		assertEquals(View.GONE, ours.findViewById(R.id.chatLeftText).getVisibility());
		assertEquals("hi frank", ((android.widget.TextView) theirs.findViewById(R.id.chatLeftText)).getText().toString());
		ImageView placeholder = (ImageView) theirs.findViewById(R.id.leftAvatar);
		assertTrue(placeholder.isShown() && placeholder.getDrawable() == null && placeholder.getBackground() != null);
		List<ChatEntry> entries = chat.getCurrentChatSession().getChatEntries();
		// The reply entry's time text is on screen, and the entry carries the far end's name.
		assertTrue(host.texts().contains(entries.get(1).getTime()));
		assertEquals(FarEnd.GRACE, entries.get(1).getName());

		// Going back destroys the chat screen, but the session keeps its two entries; signing in
		// again and reopening shows both messages, and sending still works.
		host.back();
		assertNull(ActivityManager.getInstance((ICallApplication) host.app).getCreatedActivity(ChatActivity.class));
		assertEquals(2, FarEnd.saved(host).get(FarEnd.GRACE).getChatEntries().size());
		signIn();
		chat = openChat(FarEnd.GRACE);
		assertTrue(host.texts().containsAll(List.of("hello grace", "hi frank")));
		((EditText) chat.findViewById(R.id.editTextOut)).append("back again");
		chat.findViewById(R.id.buttonSend).performClick();
		assertEquals("back again", grace.receive().getBody());
	}

	@Test
	public void messageForAnotherSession() throws Exception {
		grace = FarEnd.grace(true);
		signIn();
		// A chat with another address is open, so the far end's message raises a dialog naming the
		// sender rather than joining the shown chat.
		openChat("nobody@localhost");
		grace.send(FarEnd.FRANK, "are you there?");
		host.waitFor("dialog", () -> host.dialog() != null);
		assertTrue(host.texts().contains("Message in from\ngrace@localhost\nView it now?"));
		// The negative button keeps the message in grace's saved session without switching; later
		// the positive button switches this same ChatActivity to grace's session, which shows both
		// messages.
		FarEnd.press(host, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("are you there?", FarEnd.saved(host).get(FarEnd.GRACE).getChatEntries().get(0).getText());

		ChatActivity chat = openChat("nobody@localhost");
		grace.send(FarEnd.FRANK, "hello?");
		host.waitFor("dialog", () -> host.dialog() != null);
		FarEnd.press(host, DialogInterface.BUTTON_POSITIVE);
		assertEquals(chat, host.top());
		assertEquals(FarEnd.GRACE, chat.getCurrentChatSession().getChatName());
		assertTrue(host.texts().containsAll(List.of("are you there?", "hello?", "grace")));
	}

	/** A message while another screen shows: the dialog there, with or without a chat screen made before. */
	@Test
	public void messageOnAnotherScreen() throws Exception {
		grace = FarEnd.grace(true);
		signIn();
		grace.send(FarEnd.FRANK, "ping");
		host.waitFor("dialog", () -> host.dialog() != null);
		// With the keypad on top, the dialog appears there, and the positive button opens a chat
		// with grace. After back, a second message again brings the dialog up over the keypad, and
		// the chat then holds both pings.
		assertTrue(host.top() instanceof KeypadActivity);
		FarEnd.press(host, DialogInterface.BUTTON_POSITIVE);
		assertEquals(FarEnd.GRACE, host.top(ChatActivity.class).getCurrentChatSession().getChatName());
		assertTrue(host.texts().contains("ping"));

		host.back();
		grace.send(FarEnd.FRANK, "ping again");
		host.waitFor("dialog", () -> host.dialog() != null);
		assertTrue(host.top() instanceof KeypadActivity);
		FarEnd.press(host, DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.texts().containsAll(List.of("ping", "ping again")));
	}

	/** A network switch ends the XMPP session; once signed in again, the open chat still sends. */
	@Test
	public void chatSendsAfterNetworkSwitch() throws Exception {
		grace = FarEnd.grace(true);
		signIn();
		ChatActivity chat = openChat(FarEnd.GRACE);
		// Switching to mobile and then to Wi-Fi ends the XMPP session; the test waits for the chat
		// service to log in again, then sends from the chat that was already open.
		SettingsTest.network(host, ConnectivityManager.TYPE_MOBILE);
		SettingsTest.network(host, ConnectivityManager.TYPE_WIFI);
		ChatService.ChatServiceBinder service = ((ICallApplication) host.app).getChatService();
		host.waitFor("chat sign-in again", () -> service.isLoggedIn());
		((EditText) chat.findViewById(R.id.editTextOut)).append("still here");
		chat.findViewById(R.id.buttonSend).performClick();
		Message m = grace.receive();
		// A null receive is turned into a null body rather than a NullPointerException, so the
		// assertion shows that no message arrived.
		assertEquals("still here", m == null ? null : m.getBody());
	}

	@Test
	public void imtoSendToOpensChat() throws Exception {
		grace = FarEnd.grace(false);
		signIn();
		// A link of another form names no one: the chat screen opens with no session.
		host.start(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://aim/grace")));
		assertNull(host.top(ChatActivity.class).getCurrentChatSession());
		host.back();
		// The icall form names the user: the chat opens on grace's session with grace as its title
		// and no dialog, and a message sent from it reaches the far end.
		host.start(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://icall/grace")));
		ChatActivity chat = host.top(ChatActivity.class);
		assertEquals(FarEnd.GRACE, chat.getCurrentChatSession().getChatName());
		assertEquals(FarEnd.GRACE, chat.getTitle().toString());
		assertNull(host.dialog());
		((EditText) chat.findViewById(R.id.editTextOut)).append("from a link");
		chat.findViewById(R.id.buttonSend).performClick();
		Message m = grace.receive();
		assertEquals("from a link", m == null ? null : m.getBody());
	}
}
