package com.milaren.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.contacts.ContactTabActivity;
import com.milaren.android.icallapp.contacts.OnlineContact;
import com.milaren.android.icallapp.messaging.ChatActivity;
import com.milaren.android.icallapp.messaging.ChatIntent;
import com.milaren.android.icallapp.phone.CallpadActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Bare JID of the far-end account: roster entries are looked up by it, and the chat test
	 * compares ChatIntent's selected user with it.
	 */
	static final String ERIN = "erin@localhost";

	/**
	 * Far-end connection held open for the whole test, so its away presence stays visible and the
	 * add-contact test can listen on it for subscribe requests; close disconnects it.
	 */
	private XMPPConnection erin;
	private Host host;
	private ContactTabActivity tabs;
	/**
	 * Provider id of the Mona contact, returned by addContact and used for her photo row, the
	 * starred lookups and the view-contact URI.
	 */
	private long mona;

	/**
	 * Ends the screens, so that no fragment of this app listens to the roster when the far end
	 * leaves, and the far end's connection.
	 */
	@After
	public void close() throws Exception {
		// Both checks cover a test that failed inside start before host or erin was assigned.
		if (host != null) {
			host.close();
		}
		if (erin != null) {
			erin.disconnect();
		}
	}

	static XMPPConnection xmpp(String user, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		conn.login(user, password, "test");
		return conn;
	}

	/**
	 * Empties dave's and erin's rosters; with buddy, erin is in dave's roster and away. Then signs
	 * in as dave with three address-book contacts and opens Contacts from the nav bar.
	 */
	private void start(boolean buddy) throws Exception {
		erin = xmpp("erin", "erinchat");
		XMPPConnection dave = xmpp("dave", "davechat");
		for (XMPPConnection conn : new XMPPConnection[] { dave, erin }) {
			// accept_all is set before clearing, so subscription requests between the two accounts
			// are approved with no one answering them; removing every entry means each test starts
			// from empty rosters, whatever an earlier test left.
			conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
			for (RosterEntry entry : conn.getRoster().getEntries()) {
				conn.getRoster().removeEntry(entry);
			}
		}
		if (buddy) {
			// createEntry sends erin a subscribe request, which erin's roster accepts; the wait
			// ends once dave's entry has subscription type to, meaning dave now receives erin's
			// presence.
			dave.getRoster().createEntry(ERIN, "Erin", new String[] { "Buddies" });
			waitFor(() -> dave.getRoster().getEntry(ERIN) != null
					&& dave.getRoster().getEntry(ERIN).getType() == RosterPacket.ItemType.to);
			// Available presence with mode away, status out and priority 1; the online tab later
			// waits until the text away is shown.
			Presence away = new Presence(Presence.Type.available, "out", 1, Presence.Mode.away);
			erin.sendPacket(away);
		}
		dave.disconnect();

		host = Servers.signedIn("dave", "davepw");
		// The three contacts differ on purpose: Alice Book is starred with one number, Mona is
		// unstarred with none, and bob Book is unstarred with two. These shapes drive the
		// favorites tab and each branch of Call.
		addContact("Alice Book", true, "555-0101");
		mona = addContact("Mona", false);
		// Mona gets an 8 by 8 blue PNG in a Photo data row tied to her id; the list test checks
		// for the width 8 to see that this photo came through.
		ContentValues photo = new ContentValues();
		photo.put(ContactsContract.Data.CONTACT_ID, mona);
		photo.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		photo.put(Photo.PHOTO, png.toByteArray());
		host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
		addContact("bob Book", false, "555-0201", "555-0202");
		// Contacts are inserted after sign-in but before the screen opens, so the first list load
		// already includes them.
		openContacts();
	}

	/** Touches Contacts on the nav bar. */
	private void openContacts() {
		// The nav item gets a DOWN then UP touch at (1,1) through dispatchTouchEvent rather than
		// performClick; host.idle then runs the posted work before the new top activity is read.
		View nav = host.top().findViewById(R.id.navContacts);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			nav.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
		}
		host.idle();
		// tabs is null when the touch did not bring up ContactTabActivity; the list test asserts
		// on that.
		tabs = host.top(ContactTabActivity.class);
	}

	/**
	 * Writes one contact row, then one mobile Phone data row per number, and returns the new id
	 * parsed from the inserted URI's last path segment. With no numbers, only the contact row is
	 * written.
	 */
	private long addContact(String name, boolean starred, String... numbers) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		Uri uri = host.app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
		long id = Long.parseLong(uri.getLastPathSegment());
		for (String number : numbers) {
			values = new ContentValues();
			values.put(ContactsContract.Data.CONTACT_ID, id);
			values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return id;
	}

	private void tab(int index) {
		// Index 0 is the full list, 1 the favorites and 2 the online roster, as the rows the tests
		// expect show.
		tabs.getSupportActionBar().setSelectedNavigationItem(index);
		host.idle();
	}

	private ListView list() {
		// Reads the ListFragment that currently fills contactTabContent, so the result is the list
		// of whichever tab was selected last.
		return ((ListFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.contactTabContent)).getListView();
	}

	/**
	 * Each adapter item's toString is what the tests compare with display names; the order is the
	 * adapter's order.
	 */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	/**
	 * Polls every 20 ms for up to 10 seconds of wall time and throws AssertionError when time runs
	 * out. It does not idle the host, so it is used for conditions on Smack connections rather
	 * than on views.
	 */
	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Taps the row named so on the shown tab; the action dialog opens. */
	private Dialog tap(String name) {
		ListView list = list();
		// The row position found from the adapter also indexes the list's child views, because
		// these short lists are laid out from their first row. A missing name gives -1.
		int position = rows().indexOf(name);
		list.performItemClick(list.getChildAt(position), position, position);
		host.idle();
		return host.dialog();
	}

	private static TextView row(Dialog dialog, int id) {
		return (TextView) dialog.findViewById(id);
	}

	/** The rows of the action dialog that are enabled (black and clickable), in order. */
	private static List<Integer> enabled(Dialog dialog) {
		List<Integer> ids = new ArrayList<>();
		// Each row must match its state: black when it has a click listener, gray when it has
		// none. The returned ids keep this array's order: message, trash, favorite, picture,
		// phone.
		for (int id : new int[] { R.id.act_msg, R.id.act_trash, R.id.act_fav, R.id.act_pic, R.id.act_phone }) {
			TextView row = row(dialog, id);
			boolean on = row.hasOnClickListeners();
			assertEquals(on ? Color.BLACK : Color.GRAY, row.getCurrentTextColor());
			if (on) {
				ids.add(id);
			}
		}
		return ids;
	}

	private RosterEntry serverEntry(String user) throws Exception {
		// Reads the entry over a fresh dave connection, so the check sees the server's roster
		// rather than the app's copy. It returns null when the server has no such entry, and
		// finally closes the connection even if the lookup throws.
		XMPPConnection dave = xmpp("dave", "davechat");
		try {
			return dave.getRoster().getEntry(user);
		} finally {
			dave.disconnect();
		}
	}

	private int starred(long id) {
		// Returns the STARRED value of the contact with this id, or -1 when no row matches;
		// try-with-resources closes the cursor.
		try (Cursor c = host.app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts._ID + "=?", new String[] { String.valueOf(id) }, null)) {
			return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts.STARRED)) : -1;
		}
	}

	@Test
	public void tabsListAddressBookAndRoster() throws Exception {
		start(true);
		assertTrue("contacts screen: " + host.top(), tabs != null);
		// The expected order puts bob Book after Alice Book and before Erin, who comes from dave's
		// server roster rather than the address book.
		assertEquals(Arrays.asList("Alice Book", "bob Book", "Erin", "Mona"), rows());
		// Mona's address-book photo is hers alone.
		assertEquals(8, ((OnlineContact) list().getAdapter().getItem(3)).getAvatarPhoto().getWidth());
		assertEquals(null, ((OnlineContact) list().getAdapter().getItem(0)).getAvatarPhoto());
		host.screenshot("contacts-all");
		tab(1);
		assertEquals(Arrays.asList("Alice Book"), rows());
		host.screenshot("contacts-favs");
		tab(2);
		// The online tab shows only the roster entry Erin and an iCall Voicemail row, with no
		// address-book contacts.
		assertEquals(Arrays.asList("Erin", "iCall Voicemail"), rows());
		host.waitFor("erin's presence", () -> host.texts().contains("away"));
		host.screenshot("contacts-online");
		// The same name in the address book and the roster: one row, the address book's.
		addContact("Erin", false);
		tab(0);
		assertEquals(Arrays.asList("Alice Book", "bob Book", "Erin", "Mona"), rows());
		// The merged row at index 2 reports isInAddressBook, so the address-book record stands for
		// Erin.
		assertTrue(((OnlineContact) list().getAdapter().getItem(2)).isInAddressBook());
	}

	@Test
	public void actionRowsFollowTheContact() throws Exception {
		start(true);
		// Address-book contacts offer favorite, view and call; a roster-only contact offers chat
		// and remove; the voicemail row offers only call.
		List<Integer> addressBook = Arrays.asList(R.id.act_fav, R.id.act_pic, R.id.act_phone);
		Dialog alice = tap("Alice Book");
		assertEquals("Alice Book", host.texts().get(0));
		assertEquals(addressBook, enabled(alice));
		assertEquals("Remove from Favorites", row(alice, R.id.act_fav).getText().toString());
		alice.cancel();
		// No numbers: Call is offered for an address-book contact, and only closes the dialog.
		Dialog mona = tap("Mona");
		assertEquals(addressBook, enabled(mona));
		assertEquals("Add to Favorites", row(mona, R.id.act_fav).getText().toString());
		row(mona, R.id.act_phone).performClick();
		host.idle();
		assertEquals(null, host.dialog());
		assertTrue(host.top() == tabs);
		assertEquals(Arrays.asList(R.id.act_msg, R.id.act_trash), enabled(tap("Erin")));
		host.screenshot("contact-action");
		host.dialog().cancel();
		tab(2);
		assertEquals(Arrays.asList(R.id.act_phone), enabled(tap("iCall Voicemail")));
	}

	@Test
	public void chatOpensChatWithTheRosterUser() throws Exception {
		start(true);
		row(tap("Erin"), R.id.act_msg).performClick();
		host.idle();
		ChatActivity chat = host.top(ChatActivity.class);
		assertTrue("chat: " + host.top(), chat != null);
		assertEquals(ERIN, new ChatIntent(host.app, chat.getIntent()).getSelectedChatUser());
	}

	@Test
	public void removeAsksThenRemovesFromServerRoster() throws Exception {
		start(true);
		row(tap("Erin"), R.id.act_trash).performClick();
		host.idle();
		// Remove first asks for confirmation; pressing the negative button must leave the entry on
		// the server.
		AlertDialog ask = (AlertDialog) host.dialog();
		assertTrue(host.texts().contains("Remove:\nErin\nfrom chat roster?"));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertTrue(serverEntry(ERIN) != null);
		row(tap("Erin"), R.id.act_trash).performClick();
		host.idle();
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("erin gone from the list", () -> !rows().contains("Erin"));
		// After confirming, a separate connection finds no erin entry on the server.
		assertEquals(null, serverEntry(ERIN));
	}

	@Test
	public void favoriteFlipsStarredAndLabel() throws Exception {
		start(false);
		TextView fav = row(tap("Mona"), R.id.act_fav);
		// The click changes the label of the same TextView at once and writes STARRED=1 to the
		// provider.
		fav.performClick();
		assertEquals("Remove from Favorites", fav.getText().toString());
		assertEquals(1, starred(mona));
		tab(1);
		// Mona now appears on the favorites tab beside Alice, read back from the provider.
		assertEquals(Arrays.asList("Alice Book", "Mona"), rows());
		fav = row(tap("Mona"), R.id.act_fav);
		assertEquals("Remove from Favorites", fav.getText().toString());
		fav.performClick();
		assertEquals("Add to Favorites", fav.getText().toString());
		assertEquals(0, starred(mona));
	}

	@Test
	public void viewContactStartsContactsApp() throws Exception {
		start(false);
		// A second Contacts screen shows the dialog on its own activity.
		tap("Mona").cancel();
		host.back();
		openContacts();
		row(tap("Mona"), R.id.act_pic).performClick();
		host.idle();
		// host.external records the intents sent outside the app; the last one is the view request
		// for the URI built from Mona's id.
		Intent view = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://contacts/people/" + mona, view.getDataString());
	}

	@Test
	public void callWithOneNumberDialsIt() throws Exception {
		start(false);
		// Numbers are read again on each tap, and replace those read before.
		tap("Alice Book").cancel();
		row(tap("Alice Book"), R.id.act_phone).performClick();
		host.waitFor("call", () -> host.top() instanceof CallpadActivity);
		// The call screen is started over the keypad, which sits just below it on the stack.
		assertTrue(host.stack.get(host.stack.size() - 2).get() instanceof KeypadActivity);
		// The number dialed is 555-0101 with its dashes removed.
		assertEquals("5550101", host.top(CallpadActivity.class).getNavBar().getCallController().getCurrentCall().getPhoneNumber());
		assertTrue(host.texts().contains("Alice Book"));
	}

	@Test
	public void callWithSeveralNumbersPicksOne() throws Exception {
		start(false);
		row(tap("bob Book"), R.id.act_phone).performClick();
		host.idle();
		AlertDialog picker = (AlertDialog) host.dialog();
		assertTrue(host.texts().containsAll(Arrays.asList("Pick a phone number", "555-0201", "555-0202")));
		// Position 1 in the picker is the second number, 555-0202, which is dialed as 5550202.
		picker.getListView().performItemClick(null, 1, 1);
		host.waitFor("call", () -> host.top() instanceof CallpadActivity);
		assertEquals("5550202", host.top(CallpadActivity.class).getNavBar().getCallController().getCurrentCall().getPhoneNumber());
	}

	@Test
	public void addContactSubscribesWithAccountIdAsName() throws Exception {
		start(false);
		// The options menu is built on a MenuBuilder by hand, and its item is passed to
		// onOptionsItemSelected.
		MenuBuilder menu = new MenuBuilder(tabs);
		tabs.onCreateOptionsMenu(menu);
		tabs.onOptionsItemSelected(menu.findItem(R.id.addContact));
		host.idle();
		Dialog add = host.dialog();
		assertEquals("Add Contact", menu.findItem(R.id.addContact).getTitle());
		// The listener is added before the dialog is submitted, so erin's connection catches the
		// app's subscribe presence; CopyOnWriteArrayList lets the Smack listener thread add while
		// the wait loop reads.
		List<Presence> requests = new CopyOnWriteArrayList<>();
		erin.addPacketListener(p -> requests.add((Presence) p), new PacketTypeFilter(Presence.class));
		((EditText) add.findViewById(R.id.editTextAcctID)).append("erin");
		((EditText) add.findViewById(R.id.editTextGroup)).append("Friends");
		add.findViewById(R.id.buttonAddContact).performClick();
		host.waitFor("erin in the list", () -> rows().contains("erin"));
		RosterEntry entry = serverEntry(ERIN);
		// The typed account id erin becomes both the row name and the server entry's name, and the
		// group field becomes the entry's first group.
		assertEquals("erin", entry.getName());
		assertEquals("Friends", entry.getGroups().iterator().next().getName());
		// The subscribe must come from a dave@localhost full JID, so it was sent by the app's own
		// session.
		waitFor(() -> requests.stream().anyMatch(p -> p.getType() == Presence.Type.subscribe
				&& p.getFrom().startsWith("dave@localhost")));
	}
}
