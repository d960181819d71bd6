/*
 * Covers sign-in at launch from stored credentials and from the login screen, against the local
 * stub servers set up through Servers. It checks the services and settings after a good sign-in,
 * the dialog and prefilled login screen after refused stored credentials, the answers to empty,
 * invalid and offline attempts, and credentials passed in an icall URI. It also provides helpers
 * used by FacebookTest and RegisterTest: typing into the fields, reading a field, pressing OK,
 * recording sounds, and seeding a roster over XMPP. sounds() must run before the app creates its
 * players, since only players created afterwards are recorded.
 */
package com.milaren.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.common.alerts.SoundType;
import com.milaren.android.icallapp.ICallActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.login.LoginActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The launcher with stored credentials, and the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void storedCredentialsSignInToKeypadWithServices() throws Exception {
		// The contact is put into the roster on the server before sign-in, so the app's roster can
		// only contain it if it was loaded from the server.
		rosterItem("bob", "bobchat", "alice@localhost");
		Host host = Servers.signedIn("bob", "secret");
		ICallApplication app = (ICallApplication) host.app;
		assertTrue(host.top() instanceof KeypadActivity);
		assertTrue(app.getChatService().getChatRoster().getChatUsers().containsKey("alice@localhost"));
		// The SIP account may appear after the keypad does, hence the wait.
		host.waitFor("SIP account", () -> pjsua.accounts().contains("sip:bob@localhost"));
		assertNotNull(app.getBillingService());
		// The chat password stored in settings differs from the one used to sign in, so it can
		// only have come from the sign-in answer.
		assertEquals("bobchat", app.getSettings().getXmppPassword());
	}

	@Test
	public void launcherWithRefusedCredentialsOpensLoginAfterDialog() throws Exception {
		Host host = Servers.host();
		Settings settings = ((ICallApplication) host.app).getSettings();
		settings.setIcallUsername("bob");
		settings.setIcallPassword("stale");
		host.launch();
		// The dialog opens over the launcher screen; only after OK does the login screen replace
		// it, as the single activity, with the stored credentials filled in.
		host.waitFor("dialog", () -> host.dialog() != null);
		assertTrue(host.top() instanceof ICallActivity);
		ok(host);
		LoginActivity login = host.top(LoginActivity.class);
		assertNotNull(login);
		assertEquals(1, host.stack.size());
		assertEquals("bob", field(login, R.id.editTextlogin));
		assertEquals("stale", field(login, R.id.editTextPassword));
	}

	@Test
	public void typedCredentialsPlaySuccessAndOpenKeypad() throws Exception {
		List<ShadowMediaPlayer> players = sounds();
		Host host = Servers.host();
		LoginActivity login = (LoginActivity) host.launch();
		type(login, "bob", "secret");
		login.findViewById(R.id.loginButton).performClick();
		host.waitFor("keypad", () -> host.top() instanceof KeypadActivity);
		assertEquals("secret", ((ICallApplication) host.app).getSettings().getIcallPassword());
		assertTrue(played(players, SoundType.SOUND_SUCCESS));
		assertFalse(played(players, SoundType.SOUND_FAILURE));
	}

	@Test
	public void enterInPasswordSignsInWithTypedCredentials() throws Exception {
		Host host = Servers.host();
		LoginActivity login = (LoginActivity) host.launch();
		type(login, "bob", "secret");
		EditText password = (EditText) login.findViewById(R.id.editTextPassword);
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		host.waitFor("keypad", () -> host.top() instanceof KeypadActivity);
	}

	@Test
	public void emptyInvalidAndNoNetworkAnswers() throws Exception {
		List<ShadowMediaPlayer> players = sounds();
		Host host = Servers.host();
		LoginActivity first = (LoginActivity) host.launch();
		// With empty fields, the login screen is replaced by a new one and no dialog is shown.
		first.findViewById(R.id.loginButton).performClick();
		host.waitFor("login screen again", () -> host.top() != first);
		LoginActivity login = host.top(LoginActivity.class);
		assertNotNull(login);
		assertNull(host.dialog());

		type(login, "bob", "wrong");
		login.findViewById(R.id.loginButton).performClick();
		host.waitFor("dialog", () -> host.dialog() != null);
		assertTrue(host.texts().contains("User name and/or password is invalid"));
		assertTrue(played(players, SoundType.SOUND_FAILURE));
		ok(host);
		assertEquals(login, host.top());

		// Both network types are disconnected without a broadcast, so only the check the app makes
		// when the button is pressed can notice.
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) host.app.getSystemService(ConnectivityManager.class));
		network.setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		}
		login.findViewById(R.id.loginButton).performClick();
		host.waitFor("dialog", () -> host.dialog() != null);
		assertTrue(host.texts().contains("Device is not connected to a network"));
	}

	@Test
	public void intentDataFillsFields() throws Exception {
		Host host = Servers.host();
		((ICallApplication) host.app).getSettings().setIcallPassword("kept");
		// The URI's host part fills the user name and its path fills the password; each start
		// opens a new login screen.
		LoginActivity login = (LoginActivity) host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("icall://bob/secret")));
		assertEquals("bob", field(login, R.id.editTextlogin));
		assertEquals("secret", field(login, R.id.editTextPassword));
		LoginActivity noPassword = (LoginActivity) host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("icall://carol")));
		assertNotSame(login, noPassword);
		assertEquals("carol", field(noPassword, R.id.editTextlogin));
		assertEquals("kept", field(noPassword, R.id.editTextPassword));
	}

	/** Types into the login screen's fields as a user does. */
	static void type(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.editTextlogin)).append(user);
		((EditText) login.findViewById(R.id.editTextPassword)).append(password);
	}

	static String field(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the positive button of the dialog that is showing, then lets the main looper run
	 * whatever it triggers.
	 */
	static void ok(Host host) {
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	/** The media players the app creates from now on; every clip is known and lasts a second. */
	static List<ShadowMediaPlayer> sounds() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every data source reports a 1000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	static boolean played(List<ShadowMediaPlayer> players, SoundType sound) {
		for (ShadowMediaPlayer player : players) {
			// Only a player created with the sound's resource id that is still in the STARTED
			// state counts as playing it.
			if (player.getSourceResId() == sound.getResourceID() && player.getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	/** Puts contact in the user's roster on prosody, without a subscription request. */
	static void rosterItem(String user, String xmppPassword, String contact) throws Exception {
		// Its Host is not used here; the call comes before connecting to the XMPP server on
		// 127.0.0.1.
		Servers.host();
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		try {
			connection.login(user, xmppPassword, "test");
			RosterPacket set = new RosterPacket();
			set.setType(IQ.Type.SET);
			set.addRosterItem(new RosterPacket.Item(contact, contact));
			// The collector is made before sending, so the reply with the matching packet id
			// cannot arrive unseen; nextResult waits up to ten seconds and returns null on
			// timeout, which fails the assertion.
			PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(set.getPacketID()));
			connection.sendPacket(set);
			assertNotNull(answer.nextResult(10000));
		} finally {
			connection.disconnect();
		}
	}
}
