/*
 * Sign-in steps that depend on each other in order. fetchStartupScript posts the credentials and
 * keeps the server's reply, and processStartupScript copies that reply's xmpp and sip accounts
 * into Settings. The start methods then start, bind and wait for each service, and SIP registers
 * from the stored accounts. Each ServiceConnection made is kept in connections, and stopServices
 * unbinds them all and stops the three services. One instance is shared by the whole process, so
 * startupScript and connections persist between sign-ins.
 */
package com.milaren.android.icallapp.login;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.milaren.android.common.ICallException;
import com.milaren.android.common.ICallException.Type;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.billing.SellingService;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.utils.Log;
import com.milaren.android.utils.NetworkUtils;
import com.milaren.android.utils.StringUtils;
import com.milaren.android.utils.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Carries out the sign-in steps for LoginTask: fetches the startup script from the sign-in server,
 * stores its XMPP and SIP accounts in Settings, and starts and binds the chat, SIP and billing
 * services. Each step runs on LoginTask's background thread.
 */
public class LoginManager {

	private static final String logTag = "iCall.LoginManager";

	/**
	 * Upper bound, in seconds, on waiting for a binder in startAndBind.
	 */
	private static final long bindTimeoutSecs = 30;

	private static LoginManager instance = null;

	private ICallApplication iCallApp;
	private Settings settings;

	private String startupScript;
	private boolean loggedIn;

	/**
	 * Every connection bound by startAndBind; stopServices unbinds them and empties the list.
	 */
	private List<ServiceConnection> connections = new ArrayList<ServiceConnection>();

	/**
	 * Synchronized so two first callers can't build two managers; later calls ignore their
	 * argument and return the first manager.
	 */
	public static synchronized LoginManager getInstance(ICallApplication iCallApp) {
		if (instance == null) {
			instance = new LoginManager(iCallApp);
		}
		return instance;
	}

	private LoginManager(ICallApplication iCallApp) {
		this.iCallApp = iCallApp;
		this.settings = iCallApp.getSettings();
	}

	/**
	 * Posts the stored user name and password, or the Facebook token, to the sign-in server and
	 * keeps the startup script it answers with. 401 means refused, 403 refused for permissions.
	 */
	public void fetchStartupScript(boolean facebook) throws ICallException {
		// Checked first, so a device without network reports NO_NETWORK even when the credentials
		// are missing too.
		if (!NetworkUtils.connectedToNetwork(iCallApp).isNetworkConnected()) {
			throw new ICallException(Type.NO_NETWORK);
		}

		String username = settings.getIcallUsername();
		String password = settings.getIcallPassword();
		String token = settings.getFacebookAccessToken();
		// Reads as facebook ? (token empty) : (username empty || password empty), so a Facebook
		// sign-in needs only the token.
		if (facebook ? TextUtils.isEmpty(token) : TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			throw new ICallException(Type.LOGIN_EMPTY);
		}

		String loginUrl = settings.getLoginUrl();
		if (Log.isLoggable(logTag, Log.INFO))
			Log.i(logTag, "fetchStartupScript: " + loginUrl + (facebook ? " with Facebook" : " as " + username));

		HttpURLConnection conn = null;
		try {
			// Values are URL-encoded in UTF-8, so a password such as "a&b" is sent as "a%26b" and
			// can't split the form.
			String form = facebook ? "facebook_token=" + URLEncoder.encode(token, StringUtils.UTF8)
					: "username=" + URLEncoder.encode(username, StringUtils.UTF8)
					+ "&password=" + URLEncoder.encode(password, StringUtils.UTF8);

			conn = (HttpURLConnection) new URL(loginUrl).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes(StringUtils.UTF8));
			out.close();

			// Reading the code sends the request; any status other than 200, 401 or 403 becomes
			// LOGIN_ERROR, with the code in its message.
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new ICallException(Type.LOGIN_INVALID, "Sign-in refused for " + (facebook ? "Facebook" : username));
			} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new ICallException(Type.LOGIN_INVALID_PERMISSIONS, "Sign-in refused for permissions");
			} else if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new ICallException(Type.LOGIN_ERROR, "Sign-in server answered " + responseCode);
			}
			// Only a 200 reply reaches this line, so startupScript is replaced only on success,
			// and a failed attempt leaves any earlier script in place.
			startupScript = StringUtils.streamToString(conn.getInputStream());

		} catch (IOException e) {
			// Network and stream failures, including a malformed URL, become LOGIN_ERROR.
			throw new ICallException(Type.LOGIN_ERROR, "Sign-in server " + loginUrl + " failed", e);
		} finally {
			// Runs on every path, so the connection is released whether the sign-in succeeded or
			// was refused.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Stores the XMPP and SIP accounts of the startup script in Settings.
	 */
	public void processStartupScript() throws ICallException {
		Element xmpp;
		Element sip;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(startupScript))).getDocumentElement();
			xmpp = XmlUtils.getElement(root, "xmpp");
			sip = XmlUtils.getElement(root, "sip");
		} catch (Exception e) {
			// Any failure while parsing becomes GENERAL, with the script text in the message.
			throw new ICallException(Type.GENERAL, "Unreadable startup script: " + startupScript, e);
		}
		// Both blocks are required; Settings is left untouched unless both are present.
		if (xmpp == null || sip == null) {
			throw new ICallException(Type.GENERAL, "Startup script without accounts: " + startupScript);
		}

		settings.setXmppUsername(XmlUtils.getText(xmpp, "username"));
		settings.setXmppPassword(XmlUtils.getText(xmpp, "password"));
		settings.setXmppDomain(XmlUtils.getText(xmpp, "domain"));
		settings.setSipUsername(XmlUtils.getText(sip, "username"));
		settings.setSipPassword(XmlUtils.getText(sip, "password"));
		settings.setSipDomain(XmlUtils.getText(sip, "domain"));
	}

	/**
	 * A new ChatService signs in from Settings in its onCreate; one already running (the same
	 * binder comes back) is asked to sign in through its binder.
	 */
	public void startChatService() throws ICallException {
		ChatService.ChatServiceBinder chatService = (ChatService.ChatServiceBinder) startAndBind(ChatService.class);
		// On the first sign-in the app holds no binder, so this test is false and the new
		// service's onCreate does the sign-in.
		if (chatService == iCallApp.getChatService()) {
			chatService.login();
		}
		iCallApp.setChatService(chatService);
	}

	public void startSipService() throws ICallException {
		SipService.SipServiceBinder sipService = (SipService.SipServiceBinder) startAndBind(SipService.class);
		iCallApp.setSipService(sipService);
		// Registers with the SIP account that processStartupScript stored, so that step must come
		// first.
		sipService.register(settings.getSipUsername(), settings.getSipDomain(), settings.getSipPassword());
	}

	public void startBillingService() throws ICallException {
		iCallApp.setBillingService((SellingService.SellingServiceBinder) startAndBind(SellingService.class));
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
		if (Log.isLoggable(logTag, Log.INFO))
			Log.i(logTag, "setLoggedIn: " + loggedIn);
	}

	/**
	 * Unbinds and stops the chat, SIP and billing services and drops their binders.
	 */
	public void stopServices() {
		// Both unbind and stopService are needed: a service that was started and bound is
		// destroyed only once it is stopped and has no bindings left.
		for (ServiceConnection connection : connections) {
			iCallApp.unbindService(connection);
		}
		connections.clear();
		iCallApp.stopService(new Intent(iCallApp, ChatService.class));
		iCallApp.stopService(new Intent(iCallApp, SipService.class));
		iCallApp.stopService(new Intent(iCallApp, SellingService.class));
		// Binders are dropped so that callers of the getters see no service after sign-out.
		iCallApp.setChatService(null);
		iCallApp.setSipService(null);
		iCallApp.setBillingService(null);
		setLoggedIn(false);
	}

	/**
	 * Starts and binds the service, then waits for its binder, which arrives on the main thread.
	 */
	private IBinder startAndBind(Class<? extends Service> serviceClass) throws ICallException {
		// One-slot array so the anonymous connection can hand the binder back to this thread; the
		// latch publishes it.
		final IBinder[] binder = new IBinder[1];
		final CountDownLatch bound = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
				bound.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.w(logTag, "onServiceDisconnected: " + name);
			}
		};

		Intent intent = new Intent(iCallApp, serviceClass);
		iCallApp.startService(intent);
		// startService first keeps the service running after unbinding; if binding is refused, the
		// connection is not recorded.
		if (!iCallApp.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new ICallException(Type.GENERAL, "Could not bind " + serviceClass.getSimpleName());
		}
		// Recorded before waiting, so stopServices unbinds it even if the wait below times out.
		connections.add(connection);
		try {
			// Must not run on the main thread: onServiceConnected is delivered there, so the wait
			// would always end in the 30-second timeout.
			if (!bound.await(bindTimeoutSecs, TimeUnit.SECONDS)) {
				throw new ICallException(Type.GENERAL, "No binder from " + serviceClass.getSimpleName());
			}
		} catch (InterruptedException e) {
			throw new ICallException(Type.GENERAL, e);
		}
		return binder[0];
	}
}
