/*
 * Runs an Android service that holds one Smack XMPP connection, logs in with the domain, user,
 * password and TLS flag read from the app settings, and mirrors the server roster into a
 * ChatRoster. Login runs on a background thread under loginMutex, while logout and network changes
 * tear the connection down and rebuild it. Chat sessions are kept in a map keyed by chat name, and
 * one current session receives every entry, whether it is sent through sendMessage or arrives
 * through recieveMessage. Bound clients reach the private operations through ChatServiceBinder.
 * Registered ChatServiceListener objects hear of roster changes, session switches, new entries and
 * subscription requests.
 */
package com.milaren.android.comms.xmpp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.milaren.android.common.ActivityManager;
import com.milaren.android.common.NetworkReceiver;
import com.milaren.android.common.NotifyManager;
import com.milaren.android.common.alerts.Alert;
import com.milaren.android.common.alerts.AlertManager;
import com.milaren.android.common.alerts.SoundType;
import com.milaren.android.comms.xmpp.smack.PresenceCap;
import com.milaren.android.comms.xmpp.smack.SmackConverter;
import com.milaren.android.comms.xmpp.smack.XmppUtils;
import com.milaren.android.icallapp.ICallActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.messaging.ChatActivity;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.utils.Log;
import com.milaren.android.utils.NetworkStatus;
import com.milaren.android.utils.NetworkUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Registers itself with the NetworkReceiver in onCreate and unregisters in onDestroy, so
 * onNetworkChange only fires while the service is alive.
 */
public class ChatService extends Service implements NetworkReceiver.NetworkChangeListener {

	private final boolean DEBUG_CONNECTION = false;

	/**
	 * Used as the login resource when loginWithResource is true, and as the resource when
	 * getOurChatName builds our own chat name.
	 */
	public static final String defaultResource = "iCallMobile";
	public static final boolean loginWithResource = true;
	public static final boolean stripResourceFromUI = true;
	public static final boolean stripResourceFromServer = true; // strip the resource

	private static final String logTag = "iCall.ChatService";

	/**
	 * Chooses SecurityMode.required when true and SecurityMode.disabled when false; no middle
	 * setting is used.
	 */
	private boolean useXmppTls;

	/**
	 * These three are filled once by getSettings in onCreate and are read later by the login
	 * thread and by getOurChatName.
	 */
	private String domain;
	private String username;
	private String password;

	/**
	 * Set to null by logout and when a network check fails, so code that uses it must allow for
	 * null.
	 */
	private XMPPConnection xmppConnection;
	/**
	 * Set from isAuthenticated in loginOnly and cleared by logout or a failed network check; the
	 * login thread reads it under loginMutex.
	 */
	private boolean loggedIn;
	/**
	 * Replaced by a freshly converted roster on each login and by an empty one on logout, so a
	 * caller that kept an earlier reference holds an old object.
	 */
	private ChatRoster chatRoster = new ChatRoster();

	private final IBinder serviceBinder = new ChatServiceBinder();
	/**
	 * Keyed by the chat name as passed to checkChatSession; entries are added from the background
	 * thread that creates the Smack Chat.
	 */
	private Map<String, ChatSession> chatSessions = new HashMap<String, ChatSession>();

	/**
	 * The session that addChatEntry writes to; it is null before the first selection and after
	 * logout.
	 */
	private ChatSession currentChatSession;

	/**
	 * Held by the login thread and by logout, so a logout cannot clear state while a login is
	 * building it.
	 */
	private Object loginMutex = new Object();

	private ICallApplication iCallApp;

	private Settings settings;

	/**
	 * The copy-on-write set lets callbacks iterate while other threads add or remove listeners,
	 * and it ignores a listener that is added twice.
	 */
	private Set<ChatServiceListener> listeners = new CopyOnWriteArraySet<ChatServiceListener>();

	private NetworkReceiver networkReceiver;
	/**
	 * Recorded after login and updated on each network change; hasNetworkSwitched compares the new
	 * status against it.
	 */
	private String activeNetWorkName;
	private AvatarManager avatarManager;

	public ChatService() {
		if (Log.isLoggable(logTag, android.util.Log.INFO)) {
			Log.i(logTag, "ChatService constructed");
		}
	}

	@Override
	public void onCreate() {
		if (Log.isLoggable(logTag, android.util.Log.INFO)) {
			Log.i(logTag, "ChatService onCreate");
		}

		// Runs before any XMPPConnection is built in this service.
		XmppUtils.configure(ProviderManager.getInstance());

		iCallApp = (ICallApplication) this.getApplication();
		settings = iCallApp.getSettings();
		getSettings(); // get the settings
		avatarManager = AvatarManager.getInstance(this);

		// On a freshly created service the connection is null, so this branch starts the first
		// login.
		if (xmppConnection == null || !xmppConnection.isConnected()) {
			getConnectionAndLogin();
		} else {
			Log.w(logTag, "onCreate: masterConnection is not null");
		}

		networkReceiver = NetworkReceiver.getInstance(this);
		networkReceiver.addNetworkChangeListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "Received start id " + startId + ": " + intent);
		}
		notifyForegroundService();
		return START_STICKY;
	}

	private void getConnectionAndLogin() {

		ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
		Activity act = actMgr.getCreatedActivity(ChatActivity.class);
		if (act == null) {
			act = actMgr.getCreatedActivity(ICallActivity.class);
		}

		// When an activity exists, a failed network check drops the connection and clears
		// loggedIn; the null connection then passes the test below, so a login thread still
		// starts.
		if (act != null) {
			NetworkUtils.NetCheckResult res = NetworkUtils.checkAndPromptForNetwork(act);
			if (res != NetworkUtils.NetCheckResult.OK) {
				if (xmppConnection != null)
					xmppConnection.disconnect();
				xmppConnection = null;
				loggedIn = false;
			}
		} else {
			Log.w(logTag, "getConnectionAndLogin: No ChatActivity nor ICallActivity");
			NetworkStatus netStat = NetworkUtils.connectedToNetwork(this);
			if (!netStat.isNetworkConnected()) {
				Log.e(logTag, "getConnectionAndLogin: No network and no ChatActivity nor ICallActivity");
			}
		}


		// This test runs outside the lock. The loggedIn check inside the lock makes a later thread
		// skip once an earlier one has logged in; after a failed login, the next thread tries
		// again.
		if (xmppConnection == null || !xmppConnection.isConnected()) {

			new Thread(new Runnable() {
				public void run() {
					synchronized (loginMutex) {
						if (!loggedIn) {

							NetworkUtils.primeDNS(domain);

							ConnectionConfiguration connConfig = new ConnectionConfiguration(domain);
							connConfig.setSecurityMode(useXmppTls ? ConnectionConfiguration.SecurityMode.required
									: ConnectionConfiguration.SecurityMode.disabled);
							// Enables the Smack debugger only when DEBUG logging is on for this
							// tag.
							connConfig.setDebuggerEnabled(Log.isLoggable(logTag, android.util.Log.DEBUG));

							// Each attempt builds a new connection object and overwrites the
							// field, even when an older object exists.
							xmppConnection = new XMPPConnection(connConfig);
							try {
								xmppConnection.connect();

								if (Log.isLoggable(logTag, android.util.Log.INFO)) {
									Log.i(logTag, "----- XMPP connect to " + domain);
								}

								boolean isConnected = xmppConnection.isConnected();
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "isConnected:  " + isConnected);

								boolean isAnonymous = xmppConnection.isAnonymous();
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "isAnonymous:  " + isAnonymous);

								boolean isSecureConnection = xmppConnection.isSecureConnection();
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "isSecureConnection:  " + isSecureConnection);

								boolean isUsingTLS = xmppConnection.isUsingTLS();
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "isUsingTLS:  " + isUsingTLS);

								boolean isUsingCompression = xmppConnection.isUsingCompression();
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "isUsingCompression:  " + isUsingCompression);

								boolean isSendPresence = true; // Smack 3.2.1 has no public getter; connConfig keeps its default, presence sent on login
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "isSendPresence:  " + isSendPresence);

								String host = xmppConnection.getHost();
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "host:  " + host + "\n");

								int port = xmppConnection.getPort();
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "port:  " + port + "\n");

								// loginOnly must come first, because the later steps need an
								// authenticated connection. If it throws, it has already
								// disconnected, and the remaining steps are skipped.
								loginOnly();
								establishListeners();

								// Stored so that a later onNetworkChange can tell whether the
								// active network has switched.
								activeNetWorkName = NetworkUtils.getActiveNetwork(ChatService.this);

								// If the vCard load throws, presentCapabilities is skipped, and no
								// available presence with capabilities is sent on this attempt.
								getOurAvatar();
								presentCapabilities(); // presence capabilities

								if (Log.isLoggable(logTag, android.util.Log.INFO)) {
									Log.i(logTag, "Local XMPP service started");
								}
							} catch (XMPPException ex) {
								Log.e(logTag, "XMPPException", ex);
							}
						}
					}
				}
			}).start();
		} else {
			Log.w(logTag, "getConnection: masterConnection is not null");
		}
	}

	/**
	 * Loads the logged-in user's own vCard and hands it to the avatar manager under the bare
	 * username; failures propagate to the login thread.
	 */
	private void getOurAvatar() throws XMPPException {
		VCard vCard = new VCard();
		
		vCard.load(xmppConnection);
		
		Log.i(logTag, "=========== vCard:  " + vCard);
		
		avatarManager.saveOurAvatar(vCard, username);
	}

	/**
	 * Logs in, sets loggedIn from isAuthenticated, rebuilds chatRoster from the server roster,
	 * attaches avatars and notifies listeners. On XMPPException it disconnects and rethrows. With
	 * a null connection it returns the previous loggedIn value unchanged.
	 */
	private boolean loginOnly() throws XMPPException {
		if (xmppConnection != null) {
			try {
				if (Log.isLoggable(logTag, android.util.Log.INFO)) {
					Log.i(logTag, "----- XMPP login with user: " + this.username);
				}

				String resource = loginWithResource ? defaultResource : null;
				xmppConnection.login(username, password, resource);

				boolean isAuthenticated = xmppConnection.isAuthenticated();
				if (Log.isLoggable(logTag, android.util.Log.INFO))
					Log.i(logTag, "isAuthenticated:  " + isAuthenticated);
				loggedIn = isAuthenticated;

				String user = xmppConnection.getUser();
				if (Log.isLoggable(logTag, android.util.Log.INFO))
					Log.i(logTag, "user:  " + user);

				Roster smackRoster = xmppConnection.getRoster();
				// Manual mode stops Smack from answering subscription requests on its own; they
				// reach processPresencePacket and are answered through acceptSubscription.
				smackRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
				chatRoster = SmackConverter.convertRoster(smackRoster);
				// The roster listener is given the same ChatRoster object that the service hands
				// out, so roster updates land where clients look.
				smackRoster.addRosterListener(new ChatRosterListener(this, chatRoster));
				
				if (Log.isLoggable(logTag, android.util.Log.DEBUG))
					Log.d(logTag, "Roster SubscriptionMode:  " + smackRoster.getSubscriptionMode());

				// get each buddies avatar
				Map<String, ChatUser> chatUsers = chatRoster.getChatUsers(); // Name, ChatUser
				// Only users for whom the avatar manager returns a bitmap get a photo; the others
				// keep what the converter gave them.
				for (ChatUser chatUser : chatUsers.values()) {
					String chatName = chatUser.getChatName();
					Bitmap photo = avatarManager.getAvatarPhoto(chatName);
					if (photo != null) {
						chatUser.setAvatarPhoto(photo);
					}
				}

				// Listeners receive the newly converted roster object, replacing the one they were
				// given before.
				rosterHasChanged();
			} catch (XMPPException ex) {
				Log.e(logTag, "XMPPException", ex);
				xmppConnection.disconnect();
				throw ex;
			}
		} else {
			Log.w(logTag, "login: masterConnection is null");
		}
		return loggedIn;
	}

	void rosterHasChanged() {
		// Hands the current roster object to every registered listener on the calling thread.
		for (ChatServiceListener listener : listeners) {
			listener.onChatRosterChanged(chatRoster);
		}
	}

	public void discover() throws XMPPException {

		ServiceDiscoveryManager discoManager = new ServiceDiscoveryManager(xmppConnection);

		Iterator<String> iterFeatures = discoManager.getFeatures();
		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			while (iterFeatures.hasNext()) {
				String feature = iterFeatures.next();
				Log.d(logTag, "discover: feature :  " + feature);
			}
		}

		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "discover: discoverItems for domain:  " + domain);
		}
		DiscoverItems items = discoManager.discoverItems(domain);
		String childElementXML = items.getChildElementXML();
		if (Log.isLoggable(logTag, android.util.Log.DEBUG))
			Log.d(logTag, "discover: items XML:  " + childElementXML);

		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "discover: discoverInfo for domain :  " + domain);
		}
		DiscoverInfo discoverInfo = discoManager.discoverInfo(domain);
		if (Log.isLoggable(logTag, android.util.Log.DEBUG))
			Log.d(logTag, "discover: info XML:  " + discoverInfo.getChildElementXML());

	}

	public void presentCapabilities() throws XMPPException {

		PresenceCap presenceCap = new PresenceCap(Presence.Type.available);
		boolean audio = true;

		boolean video = false;
		// Camera.getNumberOfCameras exists only from Gingerbread on, so older devices skip the
		// call and report no video.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			int numberOfCameras = Camera.getNumberOfCameras();
			if (numberOfCameras > 1) {
			video = true;
			}
		}
		presenceCap.setAudioCapable(audio);
		presenceCap.setVideoCapable(video);

		xmppConnection.sendPacket(presenceCap);

		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "presentCapabilities: sent presenceCap:  " + presenceCap);
		}
	}

	private void processPresencePacket(Presence presence) {
		// Receives only subscribe and unsubscribed presences, because of the packet filter in
		// establishListeners.
		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "processPresencePacket: presence from " + presence.getFrom() + ": " + presence.getType());
		}

		if (Presence.Type.subscribe == presence.getType()) {

			ICallApplication iCallApp = (ICallApplication) this.getApplication();
			ActivityManager actMgr = ActivityManager.getInstance(iCallApp);

			// When the app is visible, every listener gets the request, with null display name and
			// group. Otherwise a system notification carries it.
			if (actMgr.isApplicationVisible()) {

				// call all listeners :
				String from = presence.getFrom();
				for (ChatServiceListener listener : listeners) {
					if (Log.isLoggable(logTag, android.util.Log.INFO)) {
						Log.i(logTag, "processPresencePacket: presence from " + presence.getFrom()
										+ ", calling subscriptionRequested on listener: " + listener);
					}
					listener.subscriptionRequested(from, null, null, presence.getTo());
				}
			} else {
				NotifyManager notifyManager = new NotifyManager(iCallApp);
				notifyManager.notifySubscriptionRequested(presence.getFrom(), null, null, presence.getTo());
			}

		} else if (Presence.Type.unsubscribed == presence.getType()) {
			Log.w(logTag, "processPresencePacket: unsubscribe from " + presence.getFrom() + ": " + presence.getType());
		}
	}

	/**
	 * Given to bound clients. Each method forwards to the service method of the same name, which
	 * lets clients reach the private operations.
	 */
	public class ChatServiceBinder extends Binder {

		ChatService getService() {
			return ChatService.this;
		}

		public void login() {
			ChatService.this.login();
		}

		public void logout() {
			ChatService.this.logout();
		}

		public boolean isLoggedIn() {
			return ChatService.this.isLoggedIn();
		}

		public int getListenerCount() {
			return ChatService.this.getListenerCount();
		}

		public ChatSession getCurrentChatSession() {
			return ChatService.this.getCurrentChatSession();
		}

		public ChatSession setCurrentChatSession(String chatName, boolean chatActivity) {
			return ChatService.this.setCurrentChatSession(chatName, chatActivity);
		}

		public Map<String, ChatSession> getChatSessions() {
			return ChatService.this.getChatSessions();
		}

		public void setChatSessions(Map<String, ChatSession> chatSessions) {
			ChatService.this.setChatSessions(chatSessions);
		}

		public boolean sendMessage(String chatName, String msg) {
			// A client send always passes fromWithinApp as true; checkChatSession takes this as
			// chatActivity and switches sessions without calling onNewCurrentChatSession.
			boolean fromWithinApp = true;
			return ChatService.this.sendMessage(chatName, msg, fromWithinApp);
		}

		public ChatRoster getChatRoster() {
			return ChatService.this.getChatRoster();
		}

		public String getDisplayName(String chatName) {
			return ChatService.this.getDisplayName(chatName);
		}

		public void acceptSubscription(String from, String to) {
			ChatService.this.acceptSubscription(from, to);
		}

		public void addContact(CharSequence chatName, CharSequence displayName, CharSequence groupName) {
			ChatService.this.addContact(chatName, displayName, groupName);
		}

		public void deleteContact(CharSequence chatName) {
			ChatService.this.deleteContact(chatName);
		}

		/**
		 * Listener for any event which needs to be distributed to the other threads/processes
		 * 
		 * @param listener
		 */
		public void addChatServiceListener(ChatServiceListener listener) {
			ChatService.this.addChatServiceListener(listener);
		}

		public void removeChatServiceListener(ChatServiceListener listener) {
			ChatService.this.removeChatServiceListener(listener);
		}

	}
	
	/**
	 * Callbacks run on whichever thread raised the event: the main thread for incoming messages,
	 * and the caller's thread for sends, session switches and logout.
	 */
	public interface ChatServiceListener {
		
		public void onChatRosterChanged(ChatRoster chatRoster);
		
		public void onNewCurrentChatSession(ChatSession currentChatSession);
		
		public void onCurrentChatSessionChanged(ChatSession currentChatSession);

		public void subscriptionRequested(String from, String displayName, String groupName, String to);
	}

	private void acceptSubscription(String fromChatName, String toChatName) {
		// Sends a subscribed presence from our name back to the requester, then adds the requester
		// to the local roster under the group "Buddies", using the chat name as the display name.
		// The local add does not wait for any server reply.
		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "acceptSubscription: from: " + fromChatName + " to: " + toChatName);
		}

		Presence presenceSubscribed = new Presence(Presence.Type.subscribed);
		presenceSubscribed.setFrom(toChatName); // us
		presenceSubscribed.setTo(fromChatName);
		xmppConnection.sendPacket(presenceSubscribed);

		chatRoster.addChatUser(fromChatName, fromChatName, "Buddies");
	}

	/**
	 * Registers a listener for incoming subscribe / unsubscribed presence packets and
	 * a listener for chats started by the other party.
	 */
	private void establishListeners() {

		// Each presence is passed to processPresencePacket; the PresenceCap branch only logs.
		PacketListener packetListener = new PacketListener() {

			public void processPacket(Packet packet) {
				if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
					
					Log.d(logTag, "PacketListener.processPacket - Received packet : " + packet + ", class = " + packet.getClass());
					// log the From Address :
					Log.d(logTag, "PacketListener.processPacket - Received packet from : " + packet.getFrom() + ", to = " + packet.getTo());
					Log.d(logTag, "PacketListener.processPacket - XML : " + packet.toXML());
				}

				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;
					processPresencePacket(presence);
				}

				if (packet instanceof PresenceCap) {
					if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
						Log.d(logTag, "PacketListener.processPacket - PresenceCap packet : " + packet + ", class = " + packet.getClass());
					}

				}
			}
		};

		// Only subscribe and unsubscribed presences pass, so other presences and all messages
		// never reach the listener above.
		PacketFilter packetFilter = new PacketFilter() {

			public boolean accept(Packet packet) {
				if (packet instanceof Presence) {
					Presence presence = (Presence) packet;

					if (Presence.Type.subscribe == presence.getType() || Presence.Type.unsubscribed == presence.getType()) {
						return true;
					}
				}

				return false;
			}
		};

		xmppConnection.addPacketListener(packetListener, packetFilter);

		ChatManager chatmanager = xmppConnection.getChatManager();
		chatmanager.addChatListener(new ChatManagerListener() { // only chats started by the other party get a listener here

			public void chatCreated(Chat chat, boolean ourChat) {
				if (!ourChat) { // send message not from us
					chat.addMessageListener(new MessageListener() {

						public void processMessage(Chat chat, Message message) {
							if (Log.isLoggable(logTag, android.util.Log.INFO))
								Log.i(logTag, "Their chat - Received message from " + message.getFrom() + ": " + message.getBody());

							// Smack calls this on its own thread; recieveMessage reposts the work
							// to the main thread.
							recieveMessage(chat, message);
						}
					});

				}
			}
		});
	}

	private void login() {
		// Follows the same path as onCreate, including the network check and the background login
		// thread.
		getConnectionAndLogin();
	}

	private void logout() {
		// Does nothing unless logged in. Otherwise it sends an unavailable presence while
		// disconnecting, clears the connection and current session, and notifies listeners with an
		// empty roster. The chatSessions map is left as it is.
		synchronized (loginMutex) {
			if (loggedIn) {

				Presence presence = new Presence(Presence.Type.unavailable);
				if (xmppConnection != null && xmppConnection.isConnected()) {
					xmppConnection.disconnect(presence);
				}	
				xmppConnection = null;
				loggedIn = false;
				currentChatSession = null;
				chatRoster = new ChatRoster();

				rosterHasChanged();
			}
		}
	}

	private boolean isLoggedIn() {
		return loggedIn;
	}

	private ChatSession getCurrentChatSession() {
		return currentChatSession;
	}
	
	private void updateCurrentChatSession(ChatSession chatSession, boolean chatActivity) {	
		// Makes chatSession current. onNewCurrentChatSession goes to every listener only when
		// chatActivity is false; a true value switches silently.
		boolean currentChatSessionWasNull = currentChatSession == null;
		if (!currentChatSessionWasNull && Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "updateCurrentChatSession: currentChatSession was " + currentChatSession);
			Log.d(logTag, "updateCurrentChatSession: currentChatSession was " + currentChatSession.getChatName());
		}
		
		this.currentChatSession = chatSession;
		// With DEBUG logging on, chatSession must not be null, because getChatName is called on it
		// here.
		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "                                          is now " + currentChatSession.getChatName());
			Log.d(logTag, "                                          is now " + currentChatSession);
		}
		
		if (!chatActivity) {
			// let them know a new currentChatSession was created or switched to
			for (ChatServiceListener listener : listeners) {
				listener.onNewCurrentChatSession(currentChatSession);
			}	
		}
	}

	private ChatSession setCurrentChatSession(String chatName, boolean chatActivity) {
		return checkChatSession(chatName, chatActivity);
	}

	private ChatSession checkChatSession(final String chatName, boolean chatActivity) {
		// A null name changes nothing and returns the current session, which may itself be null.
		if (chatName == null) {
			if (this.currentChatSession == null) {
				Log.w(logTag, "Chat contact not selected");
			}
		} else {
			// check for a previous chat
			// find the intended recipient
			ChatSession cs = chatSessions.get(chatName);
			if (cs != null) {
				if (Log.isLoggable(logTag, android.util.Log.DEBUG))
					Log.d(logTag, "checkChatSession: chatSession found " + chatName);
				
				if (Log.isLoggable(logTag, android.util.Log.DEBUG))
					Log.d(logTag, "checkChatSession: chatSession found: " + cs +", named: " + cs.getChatName());
				if (Log.isLoggable(logTag, android.util.Log.DEBUG))
					Log.d(logTag, "checkChatSession: currentChatSession found: " + currentChatSession +(currentChatSession == null? "" : ", named: " + currentChatSession.getChatName()));
				// Compares object identity, so reselecting the current session raises no callback.
				if (currentChatSession != cs)
					updateCurrentChatSession(cs, chatActivity);

			} else {
				// create a new session
				if (Log.isLoggable(logTag, android.util.Log.DEBUG))
					Log.d(logTag, "checkChatSession: chatSession not found, creating " + chatName);

				// A new session becomes current at once, but its Chat is created and the map entry
				// added later on the thread below. Until that thread runs, the session carries no
				// chat and a lookup by the same name misses.
				cs = new ChatSession();
				cs.setChatName(chatName);
				updateCurrentChatSession(cs, chatActivity);
				final ChatSession newChatSession = cs;

				new Thread(new Runnable() {
					public void run() {
						// The connection must be non-null when this thread runs; it reads the
						// field at run time, not at scheduling.
						ChatManager chatmanager = xmppConnection.getChatManager();

						// create new chat
						Chat newChat = chatmanager.createChat(chatName, new MessageListener() {

							public void processMessage(Chat chat, Message message) {
								if (Log.isLoggable(logTag, android.util.Log.INFO))
									Log.i(logTag, "Our chat - Received message: " + message.getBody());

								recieveMessage(chat, message);
							}
						});
						newChatSession.setChatName(chatName);
						newChatSession.setChat(newChat);
						addChatSession(newChatSession);
					}
				}).start();
			}
		}
		return currentChatSession;
	}

	/**
	 * Creates a new chat for the current session on a separate thread and counts the signal down when done.
	 */
	private void restablishCurrentSession(final CountDownLatch signal) {

		new Thread(new Runnable() {
			// Reads currentChatSession when the thread runs, so it rebuilds the chat of whatever
			// session is current at that moment and replaces that session's Chat.
			public void run() {
				try {
					ChatManager chatmanager = xmppConnection.getChatManager();

					// get the intended recipient
					final String chatName = currentChatSession.getChatName();

					// create new chat
					Chat newChat = chatmanager.createChat(chatName, new MessageListener() {

						public void processMessage(Chat chat, Message message) {
							if (Log.isLoggable(logTag, android.util.Log.INFO))
								Log.i(logTag, "Our chat - Received message: " + message.getBody());

							recieveMessage(chat, message);
						}
					});
					currentChatSession.setChat(newChat);

					if (Log.isLoggable(logTag, android.util.Log.DEBUG))
						Log.d(logTag, "restablishCurrentSession: newChat: " + newChat);
				} finally {
					signal.countDown(); // We're done, or failed: the sender waits either way
				}
			}
		}).start();
	}

	private void addChatSession(ChatSession chatSession) {
		// HashMap.put replaces any earlier session stored under the same chat name.
		if (Log.isLoggable(logTag, android.util.Log.INFO))
			Log.i(logTag, "addChatSession: adding chatSession: " + chatSession +", named: " + chatSession.getChatName());

		chatSessions.put(chatSession.getChatName(), chatSession);
	}

	private void getSettings() {
		// Copies the XMPP credentials and the TLS flag from the app settings; onCreate calls it
		// before the first login.
		domain = settings.getXmppDomain();

		username = settings.getXmppUsername();
		password = settings.getXmppPassword();

		useXmppTls = settings.isUsingXmppTls();
	}

	private void addChatEntry(String chatName, String msg, Date date) {
		// Appends to the current session whatever the chat name, so callers must make the right
		// session current first; sendMessage and recieveMessage do so. The display name has its
		// resource stripped, and every listener is then told the session changed.
		String displayString = checkResourceForUI(chatName);
		ChatEntry chatEntry = new ChatEntry(displayString, msg, date);

		currentChatSession.getChatEntries().add(chatEntry);

		if (Log.isLoggable(logTag, android.util.Log.INFO)) {
			Log.i(logTag, "addChatEntry: chatName: " + chatName + ", msg: " + msg);
			Log.i(logTag, "addChatEntry: currentChatSession: " + currentChatSession);
		}

		for (ChatServiceListener listener : listeners)
			listener.onCurrentChatSessionChanged(currentChatSession);
	}

	/**
	 * checkResourceForUI and checkResourceForServer make the same call to strip the resource.
	 */
	public static String checkResourceForUI(String input) {
		return XmppUtils.stripResourceFromString(input);
	}

	public static String checkResourceForServer(String input) {
		return XmppUtils.stripResourceFromString(input);
	}

	// ============================================================
	// Network Change stuff
	// ============================================================

	public void onNetworkChange(NetworkStatus networkStatus) {
		// A lost or switched network logs out first. A connected network then always calls
		// getConnectionAndLogin, which only starts a login when no connected connection exists.
		// For example, a switch between two connected networks gives logout followed by a fresh
		// login, and a loss gives logout only.
		if (!networkStatus.isNetworkConnected() || networkStatus.hasNetworkSwitched(this.activeNetWorkName)) {
			logout();
			if (Log.isLoggable(logTag, android.util.Log.INFO))
				Log.i(logTag, "onNetworkChange: " + activeNetWorkName + " dropped");

		}

		if (networkStatus.isNetworkConnected()) {
			getConnectionAndLogin();
			if (Log.isLoggable(logTag, android.util.Log.INFO))
				Log.i(logTag, "onNetworkChange: changed from " + activeNetWorkName + " to " + networkStatus.getActiveNetwork());
		}

		// Updated last, so both log lines above still name the previous network.
		activeNetWorkName = networkStatus.getActiveNetwork();
	}

	private boolean sendMessage(String chatName, final String msg, boolean fromWithinApp) {
		// Returns true only after chat.sendMessage succeeds; every other path returns false. It
		// can block the caller while a chat is rebuilt on another thread.
		final int sendRetryMax = 2;
		boolean sent = false;
		
		if (Log.isLoggable(logTag, android.util.Log.INFO))
			Log.i(logTag, "sendMessage: xmppConnection = " + xmppConnection);

		ActivityManager actMgr = ActivityManager.getInstance(this.iCallApp);
		Activity act = actMgr.getChatActivity();
		// A failed check on the chat activity jumps to the else branch, which logs out and returns
		// false.
		NetworkUtils.NetCheckResult res = NetworkUtils.checkAndPromptForNetwork(act);
		if (res == NetworkUtils.NetCheckResult.OK) {

			// check for connection and login
			if (xmppConnection == null) {
				getConnectionAndLogin();
			}

			if (Log.isLoggable(logTag, android.util.Log.INFO))
				Log.i(logTag, "sendMessage: " + "connected = " + ((xmppConnection == null) ? "null" : xmppConnection.isConnected()));

			// make sure we have the correct chat and it hasn't gotten switched
			if (currentChatSession == null || !currentChatSession.getChatName().endsWith(chatName)) {
				checkChatSession(chatName, fromWithinApp);
			}

			// get the current chat
			Chat chat = currentChatSession.getChat();
			if (chat == null) {
				// can happen from loaded chats from previous session
				if (Log.isLoggable(logTag, android.util.Log.INFO))
					Log.i(logTag, "sendMessage: chat is null, can happen from loaded chats from previous session");
			}
			
			// A session that checkChatSession just created has no chat until its thread runs, so
			// this path often rebuilds the chat and waits on the latch. The latch is counted down
			// in a finally block, so the wait ends even if the rebuild throws.
			if (chat == null) {
				CountDownLatch signal = new CountDownLatch(1); // want it 1

				// recover from dropped session in initial chat
				restablishCurrentSession(signal);

				try {
					signal.await(); // wait until the signal count is zero and
									// continue
				} catch (InterruptedException e) {
					Log.e(logTag, "ChatService.sendMessage - InterruptedException", e);
					return sent;
				}

				// get the reestablished chat
				chat = currentChatSession.getChat();
			}

			// At most sendRetryMax = 2 attempts. An XMPPException retries with the same chat,
			// while an IllegalStateException rebuilds the chat first. For example, an
			// IllegalStateException on attempt 1 followed by success on attempt 2 returns true;
			// two failures leave the loop and return false.
			int tryCnt = 0;
			while (chat != null && tryCnt < sendRetryMax) {
				tryCnt++;

				try {
					if (Log.isLoggable(logTag, android.util.Log.INFO))
						Log.i(logTag, "sendMessage: " + "connected = " + ((xmppConnection == null) ? "null" : xmppConnection.isConnected()));

					// send the message
					chat.sendMessage(msg);
					Date date = new Date();
					// The entry is recorded under our username only after the send succeeded,
					// followed by the outgoing chat sound.
					addChatEntry(this.username, msg, date);

					AlertManager alertMgr = AlertManager.getInstance((ICallApplication) getApplication());
					Alert alert = alertMgr.createAlert(SoundType.SOUND_CHAT_OUT);
					alert.present();

					if (Log.isLoggable(logTag, android.util.Log.INFO))
						Log.i(logTag, date + ") " + this.username + " sent chat message to " + chatName + ": " + msg);
					
					return true;
				} catch (XMPPException e) {

					Log.w(logTag, "XMPPException", e);

				} catch (IllegalStateException e) {
					// e.g. the connection is not authenticated

					Log.w(logTag, "IllegalStateException", e);

					CountDownLatch signal = new CountDownLatch(1); // want it 1

					// recover from first drop in initial chat
					restablishCurrentSession(signal);

					try {
						signal.await(); // wait until the signal count is zero and
										// continue
					} catch (InterruptedException e1) {
						Log.e(logTag, "ChatService.sendMessage - InterruptedException", e1);
						return sent;
					}

					// get the reestablished chat
					chat = currentChatSession.getChat();

					// try the send again
				}
			}
		} else {
			// no network
			this.logout();
		}

		return sent;
	}

	private void recieveMessage(final Chat chat, final Message message) {
		// Smack delivers on its own thread; the chat entries back the chat screen's list, so they
		// change on the main thread only.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					recieveMessage(chat, message);
				}
			});
			return;
		}
		// Every message is logged, but one with a null or empty body stops here, before any
		// session switch or entry.
		dumpMessage(message);
		
		if(TextUtils.isEmpty(message.getBody()))
			return;

		// The sender's address, with its resource stripped, becomes the session key;
		// checkChatSession makes it current with chatActivity false, so listeners hear of the
		// switch.
		String chatName = checkResourceForServer(message.getFrom());
		checkChatSession(chatName, false);

		String msg = message.getBody();
		Date now = new Date();
		addChatEntry(chatName, msg, new Date());

		if (Log.isLoggable(logTag, android.util.Log.INFO))
			Log.i(logTag, now + ") Chat message recieved from " + chatName + ": " + msg);

		ICallApplication iCallApp = (ICallApplication) this.getApplication();
		ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
		
		// A visible app plays the incoming sound. Otherwise a notification is raised, using the
		// roster entry or, for a sender not in the roster, a new ChatUser built from the chat
		// name.
		if (actMgr.isApplicationVisible()) {
			AlertManager alertMgr = AlertManager.getInstance(iCallApp);
			Alert alert = alertMgr.createAlert(SoundType.SOUND_CHAT_IN);
			alert.present();

		} else {
			// get the full chatName
			Map<String, ChatUser> chatUsers = chatRoster.getChatUsers(); // Name, ChatUser
			ChatUser chatUser = chatUsers.get(chatName);

			if (Log.isLoggable(logTag, android.util.Log.INFO))
				Log.i(logTag, now + ") Chat message recieved in background, current chat session = " + currentChatSession);

			NotifyManager notifyManager = new NotifyManager(iCallApp);
			notifyManager.notifyOfNewChatMessage(chatUser != null ? chatUser : new ChatUser(chatName), msg);
		}
	}

	/**
	 * Gets our own chat name. Doesn't check if it's logged in or anything.
	 */
	private CharSequence getOurChatName() {
		// Builds the full name from username, domain and defaultResource; addContact uses it as
		// the sender of subscribe requests.
		return XmppUtils.getChatName(username, domain, defaultResource);
	}

	private void addContact(CharSequence chatName, CharSequence displayName, CharSequence groupName) {
		// A null or empty name is ignored. Otherwise a subscribe request is sent from our full
		// name, and the contact is added to the local roster at once, with null display name or
		// group passed through.
		if (!TextUtils.isEmpty(chatName)) {
			Presence presenceSubscribe = new Presence(Presence.Type.subscribe);
			presenceSubscribe.setTo(chatName.toString());
			presenceSubscribe.setFrom(getOurChatName().toString());
			xmppConnection.sendPacket(presenceSubscribe);

			if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
				Log.d(logTag, "addContact: adding contact: " + chatName);
			}

			chatRoster.addChatUser(chatName.toString(), displayName == null ?  null : displayName.toString(), 
					groupName == null ?  null : groupName.toString());
		}
	}

	private void deleteContact(CharSequence chatName) {
		// Only removes the user from the local roster; no packet goes to the server. chatName must
		// not be null.
		if (Log.isLoggable(logTag, android.util.Log.DEBUG)) {
			Log.d(logTag, "deleteContact: deleting contact: " + chatName);
		}

		chatRoster.removeChatUser(chatName.toString());
	}

	private void dumpMessage(Message message) {
		// Logs the fields of the message only when INFO logging is on; it changes nothing.
		if (Log.isLoggable(logTag, android.util.Log.INFO)) {
			Log.i(logTag, "Message type: " + message.getType());
			Log.i(logTag, "Message to: " + message.getTo());
			Log.i(logTag, "Message from: " + message.getFrom());
			Log.i(logTag, "Message subject: " + message.getSubject());
			Log.i(logTag, "Message thread: " + message.getThread());
			Log.i(logTag, "Message body: " + message.getBody());
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters before logout, so a network change during teardown cannot start a new login.
		networkReceiver.removeNetworkChangeListener(this);

		if (Log.isLoggable(logTag, android.util.Log.DEBUG))
			Log.d(logTag, "ChatService onDestroy");

		logout();

		if (Log.isLoggable(logTag, android.util.Log.INFO)) {
			Log.i(logTag, "Local XMPP service stopped");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		// The same binder instance goes to every client.
		notifyForegroundService(); // bind is a start

		return serviceBinder;
	}

	private void notifyForegroundService() {
		// Called on each start and each bind, always with the same notification id for the chat
		// service.
		ICallApplication iCallApp = (ICallApplication) this.getApplication();
		NotifyManager notifyManager = new NotifyManager(iCallApp);

		notifyManager.notifyForegroundService(this, NotifyManager.NOTIFYID_CHAT_SERVICE);
	}

	private int getListenerCount() {
		// Counts the distinct listeners currently registered.
		return listeners.size();
	}

	ChatRoster getChatRoster() {
		return this.chatRoster;
	}

	private String getDisplayName(String chatName) {
		// Returns null when the chat name is not in the roster or its user has no display name;
		// the lookup uses the name exactly as given.
		String displayName = null;
		Map<String, ChatUser> chatUsers = chatRoster.getChatUsers();
		ChatUser chatUser = chatUsers.get(chatName);
		if (chatUser != null)
			displayName = chatUser.getDisplayName();

		return displayName;
	}

	private Map<String, ChatSession> getChatSessions() {
		// Returns the service's own map, so changes made by the caller affect the service
		// directly.
		return chatSessions;
	}

	private void setChatSessions(Map<String, ChatSession> chatSessions) {
		// Replaces the map wholesale; a chat-creation thread still running afterwards adds its
		// session to the new map.
		this.chatSessions = chatSessions;
	}

	public byte[] getAvatarFromServer(String chatName) {
		// Loads the vCard for the bare JID. On XMPPException the error is logged, and the result
		// is whatever the unloaded vCard yields.
		VCard vCard = new VCard();

		try {
			if (Log.isLoggable(logTag, android.util.Log.DEBUG))
				Log.d(logTag, "=========== getAvatarFromServer getting vCard for:  " + chatName);

			vCard.load(xmppConnection, XmppUtils.stripResourceFromString(chatName)); // use Jabber Id not Mobile Id
			if (Log.isLoggable(logTag, android.util.Log.DEBUG))
				Log.d(logTag, "getAvatarFromServer: vCard = " + vCard);

		} catch (XMPPException ex) {
			Log.e(logTag, "getAvatarFromServer - XMPPException", ex);
		}
		return vCard.getAvatar();
	}

	/**
	 * Listener for any event which needs to be distributed to the other threads/processes
	 * 
	 * @param listener
	 */
	public void addChatServiceListener(ChatServiceListener listener) {
		if (Log.isLoggable(logTag, android.util.Log.DEBUG))
			Log.d(logTag, "addChatServiceListener: listener = " + listener);

		// Adding a listener that is already registered has no effect.
		listeners.add(listener);
	}

	public void removeChatServiceListener(ChatServiceListener listener) {
		// Removing a listener that is not registered has no effect.
		listeners.remove(listener);
	}
}
