/*
 * Signs in one account on a Robolectric host and covers the nav bar, the settings screen and its
 * options menu, the app's reaction to connectivity changes, and the services' foreground
 * notifications. Tests that need to see the chat session end or restart call signedInAndWatched,
 * which opens a second XMPP session of the same user and records every presence the app's resource
 * sends; last() reads the newest of these. network() rewrites the shadow ConnectivityManager and
 * then sends CONNECTIVITY_ACTION, so the app reacts the way it would on a device. SIP state is
 * read through pjsua.accounts() and pjsua.registrations(), and closeProbe disconnects the watching
 * session after each test.
 */
package com.milaren.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Process;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.billing.PurchaseActivity;
import com.milaren.android.icallapp.contacts.ContactTabActivity;
import com.milaren.android.icallapp.messaging.MessagingActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.phone.RecentsListActivity;
import com.milaren.android.icallapp.settings.PrefsActivity;
import com.milaren.android.icallapp.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Nav bar, options menu, Close app, the settings screen, network changes and the services'
 * foreground notification, signed in as ivan.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Full JID of the app's session; presences from any other resource of the same user, the
	 * probe's own included, are not recorded.
	 */
	private static final String APP_JID = "ivan@localhost/iCallMobile";
	/**
	 * Text colour of the selected nav tab; every other tab's colour must differ from it.
	 */
	private static final int SELECTED = 0xFFAAAAFF;
	/**
	 * Nav tab ids in bar order; the first test pairs the tab at index i with the screen class at
	 * the same index.
	 */
	private static final int[] TABS = { R.id.navExtras, R.id.navContacts, R.id.navKeypad, R.id.navMail, R.id.navSettings };
	/**
	 * Equal to neither TYPE_WIFI nor TYPE_MOBILE, so network() marks both disconnected and leaves
	 * no active network.
	 */
	private static final int NO_NETWORK = -1;

	/** Another session of ivan on prosody, which sees the app's session come and go. */
	private XMPPConnection probe;
	/**
	 * Synchronised because the packet listener appends from Smack's thread while the test thread
	 * reads the list through last() and contains().
	 */
	private final List<Presence.Type> appPresences = Collections.synchronizedList(new ArrayList<Presence.Type>());

	/**
	 * Runs after every test, including tests that never opened a probe, hence the null check.
	 */
	@After
	public void closeProbe() {
		if (probe != null) {
			probe.disconnect();
		}
	}

	/**
	 * The listener is added before login, so presences delivered as soon as the probe's session
	 * starts are recorded too; the method returns only once the app's latest presence is
	 * available.
	 */
	private Host signedInAndWatched() throws Exception {
		Host host = Servers.signedIn("ivan", "ivanpw");
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		probe = new XMPPConnection(config);
		probe.connect();
		// The PacketTypeFilter lets only Presence packets through, so the cast cannot fail.
		probe.addPacketListener(p -> {
			if (APP_JID.equals(p.getFrom())) {
				appPresences.add(((Presence) p).getType());
			}
		}, new PacketTypeFilter(Presence.class));
		// Logs in with the account's chat password, which differs from its app password, under a
		// resource of its own.
		probe.login("ivan", "ivanchat", "probe");
		host.waitFor("the app's presence", () -> last() == Presence.Type.available);
		return host;
	}

	/**
	 * Returns null until a presence has been recorded; the list is locked so that isEmpty and get
	 * see the same size while the listener may be appending.
	 */
	private Presence.Type last() {
		synchronized (appPresences) {
			return appPresences.isEmpty() ? null : appPresences.get(appPresences.size() - 1);
		}
	}

	/**
	 * Sends a press and then a release at (1, 1) with fresh timestamps; nav tabs act only on
	 * release, as the first test shows, so both events are needed. Each event is recycled after
	 * dispatch.
	 */
	private static void touch(View view) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long t = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/**
	 * Touches the tab on the current top screen, lets the main looper run, and returns whatever
	 * screen is on top afterwards.
	 */
	private static Activity tab(Host host, int navId) {
		touch(host.top().findViewById(navId));
		host.idle();
		return host.top();
	}

	/** The options menu as the screen makes it, and the item the user picks from it. */
	private static void menu(PrefsActivity screen, int itemId, String title) {
		// Builds the menu into an ActionBarSherlock MenuBuilder the way the screen would, checks
		// the item's title, then hands the item back as if the user had picked it.
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		assertEquals(title, item.getTitle());
		screen.onOptionsItemSelected(item);
	}

	private static void clickRow(Host host, ListView list, int position) {
		// getChildAt indexes visible children, so it matches the adapter position only while the
		// list is scrolled to the top, which a freshly opened short list is.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		host.idle();
	}

	/**
	 * Wi-Fi and mobile data as the phone has them, the active one connected, and none for a type
	 * the device lacks; then the system's broadcast.
	 */
	public static void network(Host host, int active, int... lacking) {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Cleared first so that, when active matches neither type, no active network is left over
		// from an earlier call.
		cm.setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			boolean on = type == active;
			// Each type gets a fresh NetworkInfo, and only the active type is CONNECTED.
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
					type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
			// Sets the type name field so that getTypeName on these infos returns WIFI or MOBILE.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			// A type listed in lacking gets no info at all, as on a device without that radio; for
			// example, network(host, TYPE_WIFI, TYPE_MOBILE) leaves Wi-Fi active and mobile
			// absent.
			cm.setNetworkInfo(type, IntStream.of(lacking).anyMatch(t -> t == type) ? null : info);
			if (on) {
				cm.setActiveNetworkInfo(info);
			}
		}
		// The app reacts only to this broadcast; changing the shadow on its own does not notify
		// anyone.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.idle();
	}

	@Test
	public void navBarTabsOpenTheirScreensHighlightedAndMenuOpensRecents() throws Exception {
		Host host = Servers.signedIn("ivan", "ivanpw");
		// A tab opens its screen when the touch is released.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// Only ACTION_DOWN is sent, so the keypad must still be on top.
		host.top().findViewById(R.id.navSettings).dispatchTouchEvent(down);
		host.idle();
		assertTrue(host.top() instanceof KeypadActivity);
		Class<?>[] screens = { PurchaseActivity.class, ContactTabActivity.class, KeypadActivity.class,
				MessagingActivity.class, PrefsActivity.class };
		// Each tab must open its own screen, and on that screen only the tab just touched shows
		// the selected colour.
		for (int i = 0; i < TABS.length; i++) {
			Activity screen = tab(host, TABS[i]);
			assertEquals(screens[i], screen.getClass());
			for (int id : TABS) {
				assertEquals(id == TABS[i], ((TextView) screen.findViewById(id)).getCurrentTextColor() == SELECTED);
			}
		}
		// Recents reached from the settings menu belongs to no tab, so none of its tabs may be
		// highlighted.
		menu((PrefsActivity) host.top(), R.id.itemRecents, "Recents");
		host.idle();
		Activity recents = host.top();
		assertTrue(recents instanceof RecentsListActivity);
		for (int id : TABS) {
			assertFalse(((TextView) recents.findViewById(id)).getCurrentTextColor() == SELECTED);
		}
	}

	@Test
	public void closeAppFinishesEveryActivityStopsServicesAndEndsProcess() throws Exception {
		Host host = signedInAndWatched();
		// Opens another screen first so that more than one activity is open when Close app runs.
		tab(host, R.id.navExtras);
		PrefsActivity prefs = (PrefsActivity) tab(host, R.id.navSettings);
		assertEquals(1, pjsua.accounts().size());
		List<Activity> open = new ArrayList<>();
		// Snapshot of the open activities taken before closing, since the stack itself is expected
		// to be empty afterwards.
		host.stack.forEach(c -> open.add(c.get()));
		menu(prefs, R.id.itemCloseApp, "Close app");
		for (Activity a : open) {
			assertTrue(a + " finishing", a.isFinishing());
		}
		// The probe seeing the app's presence turn unavailable shows that the chat session ended
		// on the server.
		host.waitFor("the XMPP session to end", () -> last() == Presence.Type.unavailable);
		assertTrue(host.stack.isEmpty());
		assertTrue(pjsua.accounts().isEmpty());
		assertNull(((ICallApplication) host.app).getChatService());
		// ShadowProcess records killProcess calls instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The stopped services no longer follow the network.
		network(host, ConnectivityManager.TYPE_WIFI);
		assertTrue(pjsua.accounts().isEmpty());
	}

	@Test
	public void settingsShowCurrentValuesAndDialTonesOffSilenceKeypad() throws Exception {
		Host host = Servers.signedIn("ivan", "ivanpw");
		Settings settings = ((ICallApplication) host.app).getSettings();
		KeypadActivity keypad = host.top(KeypadActivity.class);
		// Baseline count, so only the tone from this one touch is counted.
		int played = ShadowToneGenerator.getPlayedTones().size();
		touch(keypad.findViewById(R.id.dail5));
		assertEquals(played + 1, ShadowToneGenerator.getPlayedTones().size());

		PrefsActivity prefs = (PrefsActivity) tab(host, R.id.navSettings);
		String url = settings.getLoginUrl();
		List<String> texts = host.texts();
		// The three switches and the sign-in server row must be shown, with the server's current
		// URL as its summary.
		for (String t : new String[] { "Dial tones", "Chat over TLS", "Facebook sign-in", "Sign-in server", url }) {
			assertTrue(t + " in " + texts, texts.contains(t));
		}
		ListView list = prefs.getListView();
		// Starting checkbox states in row order: dial tones on, chat over TLS off, Facebook
		// sign-in on.
		boolean[] shown = { true, false, true };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], ((CheckBox) list.getChildAt(i).findViewById(android.R.id.checkbox)).isChecked());
		}
		host.screenshot("settings");

		// Each row changes the value the app reads.
		for (int i = 0; i < 3; i++) {
			clickRow(host, list, i);
		}
		// Each click flipped its value: dial tones and Facebook sign-in from true to false, TLS
		// from false to true.
		assertFalse(settings.isPlayDialTone());
		assertTrue(settings.isUsingXmppTls());
		assertFalse(settings.isFacebookLoginEnabled());
		// Row 3 opens the sign-in server's edit dialog; appending "2" and pressing OK stores the
		// longer URL, and the row's summary shows it.
		clickRow(host, list, 3);
		((EditTextPreference) prefs.findPreference(Settings.KEY_LOGIN_URL)).getEditText().append("2");
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(url + "2", settings.getLoginUrl());
		assertTrue(host.texts().contains(url + "2"));

		// Back returns to the same keypad instance, which now plays no tone on a touch.
		host.back();
		assertEquals(keypad, host.top());
		played = ShadowToneGenerator.getPlayedTones().size();
		touch(keypad.findViewById(R.id.dail5));
		assertEquals(played, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void networkLossSignsOutAndNetworkBackSignsIn() throws Exception {
		Host host = signedInAndWatched();
		ChatService.ChatServiceBinder chat = ((ICallApplication) host.app).getChatService();
		// With no network the chat is signed out at once, which is checked without waiting, while
		// the server's view of it is waited for; the SIP account is removed too.
		network(host, NO_NETWORK);
		assertFalse(chat.isLoggedIn());
		host.waitFor("the XMPP session to end", () -> last() == Presence.Type.unavailable);
		assertTrue(pjsua.accounts().isEmpty());

		// Once mobile data is back, the chat signs in again and exactly one SIP account exists.
		network(host, ConnectivityManager.TYPE_MOBILE);
		host.waitFor("chat sign-in", () -> chat.isLoggedIn() && last() == Presence.Type.available);
		assertEquals(1, pjsua.accounts().size());
	}

	@Test
	public void switchToAnotherNetworkSignsInAgainOnIt() throws Exception {
		Host host = signedInAndWatched();
		ChatService.ChatServiceBinder chat = ((ICallApplication) host.app).getChatService();
		// Baseline for counting new SIP registrations.
		int registrations = pjsua.registrations();
		// Reporting mobile as active leaves both sessions as they were: the chat stays signed in
		// and no new registration occurs.
		network(host, ConnectivityManager.TYPE_MOBILE);
		assertTrue(chat.isLoggedIn());
		assertEquals(registrations, pjsua.registrations());

		// Moving to Wi-Fi must end the chat session and start a new one, seen as an unavailable
		// presence followed by available, and add one SIP registration while keeping a single
		// account.
		network(host, ConnectivityManager.TYPE_WIFI);
		host.waitFor("a new XMPP session", () -> appPresences.contains(Presence.Type.unavailable) && last() == Presence.Type.available);
		assertEquals(registrations + 1, pjsua.registrations());
		assertEquals(1, pjsua.accounts().size());
	}

	/** A switch to a device with no mobile network at all, as a Wi-Fi-only tablet. */
	@Test
	public void switchToWifiWithNoMobileNetworkSignsInAgainOnIt() throws Exception {
		Host host = signedInAndWatched();
		ChatService.ChatServiceBinder chat = ((ICallApplication) host.app).getChatService();
		network(host, ConnectivityManager.TYPE_MOBILE);
		// The second call switches to Wi-Fi while mobile has no NetworkInfo at all; the app must
		// still sign in again.
		network(host, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE);
		host.waitFor("a new XMPP session", () -> appPresences.contains(Presence.Type.unavailable) && last() == Presence.Type.available);
		assertTrue(chat.isLoggedIn());
		assertEquals(1, pjsua.accounts().size());
	}

	/** A chat sign-in that the XMPP server refused is tried again on the next network change. */
	@Test
	public void refusedChatSignInIsTriedAgainOnNetworkChange() throws Exception {
		// The host starts signed out; credentials are written straight into settings so the launch
		// signs in with them.
		Host host = Servers.host();
		ICallApplication app = (ICallApplication) host.app;
		app.getSettings().setIcallUsername("ivan");
		app.getSettings().setIcallPassword("ivanpw");
		// Changes the server-side chat password so the app's chat sign-in is refused; the finally
		// block restores it so the account can sign in again later.
		xmppPassword("changed");
		try {
			host.launch();
			// Waits for at least two XMPPException entries under the chat service's log tag, that
			// is, one refused attempt followed by at least one more.
			host.waitFor("the refused chat sign-in", () -> ShadowLog.getLogsForTag("iCall.ChatService").stream()
					.filter(log -> "XMPPException".equals(log.msg)).count() >= 2);
		} finally {
			xmppPassword("ivanchat");
		}
		// Restoring the password alone does not sign the chat in; only the network change below
		// does.
		assertFalse(app.getChatService().isLoggedIn());
		network(host, ConnectivityManager.TYPE_MOBILE);
		host.waitFor("chat sign-in", () -> app.getChatService().isLoggedIn());
	}

	/** Sets ivan's password on the XMPP server, as its administrator would. */
	private static void xmppPassword(String password) throws Exception {
		// Runs prosodyctl with the stub config to register the user again with the given password;
		// IO is inherited so its output appears in the test log, and the exit status must be 0.
		assertEquals(0, new ProcessBuilder("prosodyctl", "--config", "stubs/prosody/prosody.cfg.lua", "register", "ivan",
				"localhost", password).inheritIO().start().waitFor());
	}

	@Test
	public void callWithoutNetworkAsksForOne() throws Exception {
		Host host = Servers.signedIn("ivan", "ivanpw");
		KeypadActivity keypad = host.top(KeypadActivity.class);
		network(host, NO_NETWORK);
		// Dials 551 and presses call while no network is active.
		for (int id : new int[] { R.id.dail5, R.id.dail5, R.id.dail1, R.id.placeCall }) {
			touch(keypad.findViewById(id));
		}
		host.idle();
		assertTrue(host.texts().toString(), host.texts().contains("Please make sure there is a\nnetwork or mobile connection"));
		assertEquals(keypad, host.top());
	}

	@Test
	public void servicesRunInForegroundWithNotificationOpeningKeypad() throws Exception {
		Host host = Servers.signedIn("ivan", "ivanpw");
		// The class's simple name is the assertion message, so a failure names the service whose
		// notification title is wrong.
		for (Class<? extends Service> cls : List.of(ChatService.class, SipService.class)) {
			Notification n = shadowOf(host.service(cls)).getLastForegroundNotification();
			assertEquals(cls.getSimpleName(), "iCall running", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		}
		// The SIP service's notification is sent from the settings screen; its content intent must
		// bring the keypad back to the top.
		Notification n = shadowOf(host.service(SipService.class)).getLastForegroundNotification();
		tab(host, R.id.navSettings);
		n.contentIntent.send();
		host.idle();
		assertTrue(host.top() instanceof KeypadActivity);
	}
}
