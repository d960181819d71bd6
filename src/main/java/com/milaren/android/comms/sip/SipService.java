/*
 * Runs as a sticky Android service that owns one SIP stack through an ISipManager, tracks live
 * calls by ID, and routes call audio. Bound clients go through SipServiceBinder, whose methods
 * forward to the private operations here. Stack setup and registration each have their own flag
 * and lock, so a repeated initialize or register is a no-op. The stored credentials let
 * onNetworkChange and the restart thread re-register without the client. Removing a tracked call
 * starts a background restart of the stack, and call status changes are sent to every registered
 * SipServiceListener.
 */
package com.milaren.android.comms.sip;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.milaren.android.common.ActivityManager;
import com.milaren.android.common.NetworkReceiver;
import com.milaren.android.common.NotifyManager;
import com.milaren.android.comms.sip.pj.PjCall;
import com.milaren.android.comms.sip.pj.PjSipManager;
import com.milaren.android.icallapp.ICallActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.utils.Log;
import com.milaren.android.utils.NetworkStatus;
import com.milaren.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * SipService manages SIP account registration / un-registration,
 * 
 * initialization / deinitialization, network change, and audio mode.
 * 
 */
public class SipService extends Service implements NetworkReceiver.NetworkChangeListener {

	private final String logTag = "iCall.SipService";

	/**
	 * Live calls keyed by call ID; isOnCall is true while this map is non-empty, and a put with an
	 * existing ID replaces the earlier call.
	 */
	private Map<Integer, Call> calls = new HashMap<Integer, Call>();

	/**
	 * Guarded by initMutex; restart reads it while holding both locks.
	 */
	private boolean initialized;
	private Object initMutex = new Object();

	/**
	 * Guarded by regiMutex; the credentials below are kept after unregister so a later network
	 * change can register again.
	 */
	private boolean registered;
	private Object regiMutex = new Object();

	private NetworkReceiver networkReceiver;

	private String username;
	private String password;
	private String domain;

	/**
	 * Network name recorded at registration and after each network change; hasNetworkSwitched
	 * compares the new status against it.
	 */
	private String activeNetWorkName;

	private final IBinder serviceBinder = new SipServiceBinder();

	/**
	 * Passed to both requestAudioFocus and abandonAudioFocus, which need the same listener object
	 * to pair up; focus changes are only logged.
	 */
	private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (Log.isLoggable(logTag, Log.DEBUG)) {
				Log.d(logTag, "onAudioFocusChange: focusChange = " + focusChange);
			}

		}
	};

	private AudioManager _audioManager;
	private boolean hasAudioFocus;
	private int inCallStream = AudioManager.STREAM_VOICE_CALL;

	/**
	 * Every method forwards to the service's private operation of the same name, so bound clients
	 * reach the service only through this binder.
	 */
	public class SipServiceBinder extends Binder {

		SipService getService() {
			return SipService.this;
		}

		public void register(String username, String domain, String password) {
			SipService.this.register(username, domain, password);
		}

		public Call makeCall(String number) throws SipException {
			return SipService.this.makeCall(number);
		}

		public void dialDigits(Call call, String digits) {
			SipService.this.dialDigits(call, digits);
		}

		public void muteCall(Call call, boolean turnMuteOn) {
			SipService.this.muteCall(call, turnMuteOn);
		}

		public void holdCall(Call call, boolean turnHoldOn) {
			SipService.this.holdCall(call, turnHoldOn);
		}

		public void speakerCall(Call call, boolean turnSpeakerOn) {
			SipService.this.speakerCall(call, turnSpeakerOn);
		}

		public void endCall(Call call) {
			SipService.this.endCall(call);
		}

		/**
		 * Answers the call.
		 * 
		 * @param call
		 *            call.
		 */
		public void answerCall(Call call) {
			SipService.this.answerCall(call);
		}

		/**
		 * Declines the call.
		 * 
		 * @param call
		 *            call.
		 */
		public void declineCall(Call call) {
			SipService.this.declineCall(call);
		}

		public void unregister() {
			SipService.this.unregister();
		}

		public void addSipServiceListener(SipServiceListener listener) {
			SipService.this.addSipServiceListener(listener);
		}

		public void removeSipServiceListener(SipServiceListener listener) {
			SipService.this.removeSipServiceListener(listener);
		}

		public void removeCall(Call call) {
			SipService.this.removeCall(call);
		}

	}

	private ISipManager sipManager;

	/**
	 * Constructor.
	 */
	public SipService() {
		super();
		inCallStream = AudioManager.STREAM_VOICE_CALL;
		// The listeners field is declared without an initializer further down, so it must be
		// created here before any add or notify.
		listeners = new HashSet<SipService.SipServiceListener>();
		sipManager = new PjSipManager();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {

		// The stack is set up when the service is created, before any bind or start, and listening
		// for network changes begins right after.
		initialize();

		networkReceiver = NetworkReceiver.getInstance(this);
		networkReceiver.addNetworkChangeListener(this);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "Received start id " + startId + ": " + intent);
		}

		// Called on every start command and on every bind, so the foreground notification is
		// posted whichever way the service is reached.
		notifyForegroundService();

		return START_STICKY; // run until explicitly stopped.
	}

	public boolean isOnCall() {
		return calls.size() > 0;
	}

	private void initialize() {

		synchronized (initMutex) {

			if (!initialized) {

				ICallApplication iCallApp = (ICallApplication) getApplication();
				ActivityManager actMgr = ActivityManager.getInstance(iCallApp);

				// The keypad screen is preferred over the main activity as the place to prompt for
				// a network; with neither present a missing network is only logged.
				Activity act = actMgr.getCreatedActivity(KeypadActivity.class);
				if (act == null) {
					act = actMgr.getCreatedActivity(ICallActivity.class);
				}

				if (act != null) {
					NetworkUtils.checkAndPromptForNetwork(act);
				} else {
					NetworkStatus netStat = NetworkUtils.connectedToNetwork(this);
					if (!netStat.isNetworkConnected()) {
						Log.e(logTag, "initialize: No network and no KeypadActivity nor ICallActivity");
					}
				}

				// The stack is initialized even when no network is connected; onNetworkChange
				// later tears it down and brings it up again.
				sipManager.initialize(this);
				initialized = true;

			}
		}

	}

	private void register(String username, String domain, String password) {

		synchronized (regiMutex) {

			// While already registered the call is ignored, including a call with different
			// credentials, so unregister first to switch accounts.
			if (!registered) {

				if (Log.isLoggable(logTag, Log.INFO)) {
					Log.i(logTag, "----- SIP register with " + username + " @ " + domain);
				}

				this.username = username;
				this.password = password;
				this.domain = domain;

				sipManager.register(username, domain, password);

				// Read after registering so onNetworkChange can later tell whether the active
				// network has switched.
				activeNetWorkName = NetworkUtils.getActiveNetwork(this);
				registered = true;

			}

		}

	}

	private Call makeCall(String number) throws SipException {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "makeCall: " + number);
		}

		Call call;

		call = sipManager.makeCall(number);

		// A null call from the manager is returned to the caller without being tracked or given a
		// number.
		if (call != null) {
			call.setPhoneNumber(number);
			addCall(call);
		}

		return call;
	}

	public void addCall(Call newCall) {
		if (newCall != null) {
			// Null is ignored; the call's ID is the key that getCall and removeCall use.
			calls.put(newCall.getID(), newCall);
		}
	}

	private void removeCall(Call call) {
		if (call != null) {
			// PjCall instances are cleared before they are dropped from the map.
			if (call instanceof PjCall) {
				((PjCall) call).clear();
			}
			// Restart only when the call was actually tracked, so removing the same call twice
			// (for example endCall followed by removeCall from the binder) restarts the stack
			// once.
			if (calls.remove(call.getID()) != null) {
				restart();
			}
		}
	}

	private void dialDigits(Call call, String digits) {
		sipManager.dialDigits(call, digits);
	}

	/**
	 * Holds the call.
	 * 
	 * @param call
	 *            call.
	 * @param turnHoldOn
	 *            whether hold is on.
	 */
	private void holdCall(Call call, boolean turnHoldOn) {
		sipManager.holdCall(call, turnHoldOn);
	}

	private void speakerCall(Call call, boolean turnSpeakerOn) {
		sipManager.speakerCall(call, turnSpeakerOn);
	}

	/**
	 * Mutes the call.
	 * 
	 * @param call
	 *            call.
	 * @param turnMuteOn
	 *            whether mute is on.
	 */
	private void muteCall(Call call, boolean turnMuteOn) {
		sipManager.muteCall(call, turnMuteOn);
	}

	/**
	 * Ends the call.
	 * 
	 * @param call
	 *            call.
	 */
	private void endCall(Call call) {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "endCall: call = " + call);
		}

		// Order matters: the manager ends the call, audio goes back to normal mode, and only then
		// is the call dropped, which may start the restart thread.
		sipManager.endCall(call);
		teardownAudioAfterCall();
		removeCall(call);

	}

	/**
	 * Answers the call.
	 * 
	 * @param call
	 *            call.
	 */
	private void answerCall(Call call) {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "answerCall: call = " + call);
		}

		sipManager.answerCall(call);
	}

	/**
	 * Declines the call.
	 * 
	 * @param call
	 *            call.
	 */
	private void declineCall(Call call) {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "declineCall: call = " + call);
		}

		// Unlike endCall, no audio teardown happens here before the call is dropped.
		sipManager.declineCall(call);
		removeCall(call);

	}

	private void unregister() {

		synchronized (regiMutex) {

			if (registered) {

				if (Log.isLoggable(logTag, Log.DEBUG)) {
					Log.d(logTag, "unregister sip " + username + " @ " + domain);
				}

				sipManager.unregister();

				registered = false;
			}

		}

	}

	private AudioManager getAudioManager() {

		// Fetched lazily on first use and reused afterwards.
		if (_audioManager == null) {
			_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		return _audioManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "denitialize");
		}

		// Unregister comes before denitialize, the same order used by onNetworkChange and restart.
		unregister();
		denitialize();

		// Stops network callbacks after the stack is down, matching the listener added in
		// onCreate.
		networkReceiver.removeNetworkChangeListener(this);

	}

	private void denitialize() {

		synchronized (initMutex) {

			if (initialized) {
				sipManager.denitialize();
				initialized = false;
			}
		}

	}

	/**
	 * @inheritDoc
	 */
	@Override
	public IBinder onBind(Intent intent) {
		notifyForegroundService();
		return serviceBinder;
	}

	private void notifyForegroundService() {
		ICallApplication iCallApp = (ICallApplication) getApplication();
		NotifyManager notifyManager = new NotifyManager(iCallApp);
		notifyManager.notifyForegroundService(this, NotifyManager.NOTIFYID_CALL_SERVICE);
	}

	/**
	 * @param callID
	 *            call id.
	 * @return the call with the specified identifier.
	 */
	public Call getCall(final int callID) {
		return calls.get(callID);
	}

	/*
	 * ******* CALL STATUS CHANGE *******
	 */

	public interface SipServiceListener {

		void onCallStatusChange(CallEvent callEvent);
	}

	/** Container of listeners. */
	private Set<SipServiceListener> listeners;

	/**
	 * Notifies all registered listeners that the specified call has changed
	 * status.
	 * 
	 * @param call
	 *            call.
	 * @param status
	 *            call state information.
	 */
	public void callStatusHasChanged(Call call, CallStatus status) {
		// One event object is shared by every listener, and all listeners run on the caller's
		// thread while the listeners lock is held, so add and remove from other threads wait until
		// notification ends.
		CallEvent event = new CallEvent(call, status);
		synchronized (listeners) {

			for (SipServiceListener listener : listeners) {
				listener.onCallStatusChange(event);
			}

		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onNetworkChange(NetworkStatus netStat) {

		// Example: registered on network A, a status that is connected but has switched to network
		// B unregisters and deinitializes here, then the block below initializes and registers
		// again with the stored credentials.
		if (!netStat.isNetworkConnected() || netStat.hasNetworkSwitched(activeNetWorkName)) {
			unregister();
			denitialize();
			if (Log.isLoggable(logTag, Log.INFO)) {
				Log.i(logTag, "onNetworkChange: " + activeNetWorkName + " dropped");
			}
		}

		// When connected on the same network, initialize and register are no-ops if already done;
		// with no stored username nothing is brought back up.
		if (netStat.isNetworkConnected() && !TextUtils.isEmpty(username)) {
			initialize();
			register(username, domain, password);
			if (Log.isLoggable(logTag, Log.INFO)) {
				Log.i(logTag, "onNetworkChange: changed from " + activeNetWorkName + " to " + netStat.getActiveNetwork());
			}
		}

		// Set last so the log lines above still print the previous network name; this overwrites
		// the value register recorded.
		activeNetWorkName = netStat.getActiveNetwork();
	}

	/**
	 * Gets the audio focus during a call.
	 */
	public void getAudioFocus() {

		// The flag makes repeated calls a no-op until loseAudioFocus clears it.
		if (!hasAudioFocus) {
			AudioManager audioManager = getAudioManager();
			audioManager.requestAudioFocus(focusChangedListener, inCallStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			hasAudioFocus = true;
		}

	}

	/**
	 * Gives up the audio focus.
	 */
	public void loseAudioFocus() {

		if (hasAudioFocus) {
			AudioManager audioManager = getAudioManager();
			audioManager.abandonAudioFocus(focusChangedListener);
			hasAudioFocus = false;
		}

	}

	/**
	 * Setup audio for a call.
	 * 
	 * @param clockRate
	 *            clock rate of the conference port.
	 * @return zero if successful otherwise non-zero.
	 */
	public int setupAudioForCall(int clockRate) {

		AudioManager audioManager = getAudioManager();

		int currentMode = audioManager.getMode();

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "----------------  setupAudioForCall: currentMode: " + currentMode);
		}

		// In-call mode is set and the voice stream soloed before focus is requested;
		// teardownAudioAfterCall undoes these steps in reverse order.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setStreamSolo(inCallStream, true);

		getAudioFocus();

		return 0;
	}

	private void restart() {

		// This thread takes initMutex and regiMutex, and cycles the stack only while it is still
		// initialized and registered, so a network change or destroy meanwhile is not undone.
		Thread restartThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// initMutex is taken before regiMutex; any code that nests these two locks must
				// keep this order.
				synchronized (initMutex) {
					synchronized (regiMutex) {
						if (initialized && registered) {
							sipManager.unregister();
							if (Log.isLoggable(logTag, Log.DEBUG)) {
								Log.d(logTag, "----------------  restart: after unregister");
							}
							sipManager.denitialize();
							if (Log.isLoggable(logTag, Log.DEBUG)) {
								Log.d(logTag, "----------------  restart: after denitialize");
							}
							sipManager.initialize(SipService.this);
							if (Log.isLoggable(logTag, Log.DEBUG)) {
								Log.d(logTag, "----------------  restart: after initialize");
							}
							sipManager.register(username, domain, password);
							if (Log.isLoggable(logTag, Log.DEBUG)) {
								Log.d(logTag, "----------------  restart: after register");
							}
						}
					}
				}
			}
		}, "SipRestart");
		restartThread.start();

	}

	/**
	 * Teardown audio after a call.
	 */
	public void teardownAudioAfterCall() {

		AudioManager audioManager = getAudioManager();

		int currentMode = audioManager.getMode();
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "----------------  teardownAudioAfterCall: currentMode: " + currentMode);
		}

		// Un-solo the stream and give up focus before the mode returns to normal, reversing the
		// order used in setupAudioForCall.
		audioManager.setStreamSolo(inCallStream, false);

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "----------------  teardownAudioAfterCall:1 inCallStream: " + inCallStream);
		}

		loseAudioFocus();

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "----------------  teardownAudioAfterCall:2 inCallStream: " + inCallStream);
		}

		audioManager.setMode(AudioManager.MODE_NORMAL);

		currentMode = audioManager.getMode();
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "----------------  teardownAudioAfterCall: currentMode: " + currentMode);
		}

	}

	/**
	 * Add SIP service listener.
	 * 
	 * @param listener
	 *            listener.
	 */
	public void addSipServiceListener(SipServiceListener listener) {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "==> addSipServiceListener: listener = " + listener);
		}

		synchronized (listeners) {
			// A set ignores a listener that is already registered, so it is notified once per
			// event.
			listeners.add(listener);
		}

	}

	/**
	 * Remove SIP service listener.
	 * 
	 * @param listener
	 *            listener.
	 */
	public void removeSipServiceListener(SipServiceListener listener) {

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "<== removeSipServiceListener: listener = " + listener);
		}

		synchronized (listeners) {
			// Removing a listener that is not registered does nothing.
			listeners.remove(listener);
		}

	}

}
