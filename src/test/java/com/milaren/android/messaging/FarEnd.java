package com.milaren.android.messaging;

import android.app.AlertDialog;

import com.milaren.android.Host;
import com.milaren.android.comms.xmpp.AvatarManager;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.comms.xmpp.ChatSession;
import com.milaren.android.icallapp.ICallApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

import javax.imageio.ImageIO;

/**
 * The far end of the app's chats: a second, real Smack connection to prosody (grace), and the
 * set-up of frank's and grace's server state at a test's start.
 */
class FarEnd {

	/**
	 * Both JIDs are on the "localhost" service that the constructor connects to.
	 */
	static final String FRANK = "frank@localhost";
	static final String GRACE = "grace@localhost";

	final XMPPConnection conn;
	/**
	 * This is filled on Smack's thread and read by receive(). It holds only messages that have a
	 * body.
	 */
	final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

	FarEnd(String user, String password, String resource) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		conn = new XMPPConnection(config);
		conn.connect();
		conn.login(user, password, resource);
		conn.addPacketListener((Packet p) -> {
			// Messages without a body are dropped, so receive() returns only messages with text.
			if (((Message) p).getBody() != null) {
				received.add((Message) p);
			}
		}, new PacketTypeFilter(Message.class));
	}

	/**
	 * Empties frank's and grace's rosters, pending requests and grace's vCard, gives frank a vCard
	 * with a photo and, when buddies, makes each the other's contact (frank's in "Buddies").
	 * Returns grace, signed in.
	 */
	static FarEnd grace(boolean buddies) throws Exception {
		// frank is signed in only for this set-up, as resource "setup", and is disconnected before
		// returning. Only grace stays connected.
		FarEnd frank = new FarEnd("frank", "frankchat", "setup");
		FarEnd grace = new FarEnd("grace", "gracechat", "far");
		for (FarEnd end : new FarEnd[] { frank, grace }) {
			Roster roster = end.conn.getRoster();
			for (RosterEntry entry : roster.getEntries()) {
				roster.removeEntry(entry);
			}
			// An unsubscribed presence to the other user cancels any subscription request left
			// over from an earlier test.
			Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
			unsubscribed.setTo(end == frank ? GRACE : FRANK);
			end.conn.sendPacket(unsubscribed);
		}
		VCard vCard = new VCard();
		vCard.setNickName("frank");
		vCard.setAvatar(png(0x3366cc));
		vCard.save(frank.conn);
		// The new vCard has no photo, so it replaces any avatar grace saved earlier, as
		// PresenceTest does.
		vCard = new VCard();
		vCard.setNickName("grace");
		vCard.save(grace.conn);
		if (buddies) {
			frank.conn.getRoster().createEntry(GRACE, "grace", new String[] { "Buddies" });
			grace.conn.getRoster().createEntry(FRANK, "frank", null);
			// This waits up to 10 s until each roster shows the other with subscription "both".
			waitFor(() -> both(frank, GRACE) && both(grace, FRANK));
		}
		frank.conn.disconnect();
		return grace;
	}

	/** A solid 48x48 PNG. */
	static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		// Walks all 48*48 = 2304 pixels row by row; for example, i = 50 sets x = 2, y = 1.
		for (int i = 0; i < 48 * 48; i++) {
			image.setRGB(i % 48, i / 48, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Waits until the app's chat sign-in has run to its end (our vCard photo loaded, listeners set). */
	static void up(Host host) {
		// Our photo is used as the sign that sign-in has finished. This only works because grace()
		// gave frank a vCard photo.
		host.waitFor("chat service up", () -> AvatarManager.getOurAvatarPhoto() != null);
	}

	/** The Home key: the shown activity pauses and stops, so no activity of the app is visible. */
	static void home(Host host) {
		// The last element of the stack is the activity being shown.
		host.stack.get(host.stack.size() - 1).pause().stop();
	}

	static void press(Host host, int button) {
		((AlertDialog) host.dialog()).getButton(button).performClick();
		host.idle();
	}

	/** The chat sessions saved by ChatController. */
	@SuppressWarnings("unchecked")
	static Map<String, ChatSession> saved(Host host) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE.
		File file = new File(host.app.getDir("iCallData", 0), "ChatSessions");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (Map<String, ChatSession>) in.readObject();
		}
	}

	/** Ends a test: the app's chat connection and ours close, so nothing reaches the next test. */
	static void end(Host host, FarEnd grace) {
		// The service is destroyed only if the app created one; a test may fail before sign-in.
		if (host != null && ((ICallApplication) host.app).getChatService() != null) {
			host.service(ChatService.class).onDestroy();
		}
		if (grace != null) {
			grace.conn.disconnect();
		}
	}

	private static boolean both(FarEnd end, String user) {
		RosterEntry entry = end.conn.getRoster().getEntry(user);
		return entry != null && entry.getType() == RosterPacket.ItemType.both;
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10 s, with polls every 20 ms. Timing out fails the test instead of
		// hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("far end: timed out");
			}
			Thread.sleep(20);
		}
	}

	void send(String to, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		conn.sendPacket(message);
	}

	Message receive() throws InterruptedException {
		// Returns null if no message with a body arrives within 10 s.
		return received.poll(10, TimeUnit.SECONDS);
	}
}
