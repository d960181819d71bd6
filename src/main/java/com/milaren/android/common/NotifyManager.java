/*
 * Posts the app's status-bar notifications through the system NotificationManager. It uses the
 * older Notification constructor and setLatestEventInfo, which is why deprecation warnings are
 * suppressed. Subscription requests and incoming chat messages each get a notification whose tap
 * opens a ChatIntent built by ActivityManager. notifyForegroundService attaches an ongoing
 * notification to a service and puts that service in the foreground.
 */
package com.milaren.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.milaren.android.R;
import com.milaren.android.comms.xmpp.ChatUser;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.utils.Log;

@SuppressWarnings("deprecation")
public class NotifyManager {
	private static final String logTag = "iCall.NotifyManager";

	/**
	 * IDs passed to notify. Posting again with the same ID replaces what is shown, so only the
	 * latest subscription request and the latest incoming message each stay visible.
	 */
	public static final int NOTIFYID_SUB_REQ = 1;
	public static final int NOTIFYID_MSG_IN = 2;
	public static final int NOTIFYID_CHAT_SERVICE = 4; // chat service
	public static final int NOTIFYID_CALL_SERVICE = 4; // call service
	private ICallApplication iCallApp;
	private NotificationManager notificationManager;

	public NotifyManager(ICallApplication iCallApp) {
		super();
		this.iCallApp = iCallApp;
		String srvName = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) iCallApp.getSystemService(srvName);
	}
	public void notifySubscriptionRequested(String fromChatName, String fromDisplayName, String fromGroupName, String toChatName) {
    int icon = R.drawable.icall_icon_medium;
    CharSequence tickerText = "Contact add requested from "+fromChatName;
    long when = System.currentTimeMillis();

    Notification notification = new Notification(icon, tickerText, when);
    ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
    Context context = iCallApp.getApplicationContext();
    
    if (Log.isLoggable(logTag, Log.INFO)) {
    	Log.i(logTag, "" + when + ") notifySubscriptionRequested from " + fromChatName);
    }
    CharSequence contentTitle = fromChatName;
    CharSequence contentText = tickerText;
    IntentWrapper intentWrapper = actMgr.createChatActivityIntent(fromChatName, fromDisplayName, fromGroupName);      
    Intent notificationIntent = intentWrapper.getIntent();    
    // Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for an equal intent
    // is reused and its extras are replaced by this one's. Intent equality here ignores extras.
    final PendingIntent contentIntent = PendingIntent.getActivity(iCallApp, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);    

    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    // AUTO_CANCEL removes the notification when it is tapped, SHOW_LIGHTS asks for the
    // notification light, and DEFAULT_ALL adds the default sound, vibration and lights.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    notification.defaults |= Notification.DEFAULT_ALL;
    notificationManager.notify(NOTIFYID_SUB_REQ, notification);
}
	public void notifyOfNewChatMessage(ChatUser user, String msg) {
    int icon = R.drawable.icall_icon_medium;
    CharSequence tickerText = msg;
    long when = System.currentTimeMillis();

    Notification notification = new Notification(icon, tickerText, when);
    ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
    Context context = iCallApp.getApplicationContext();
    // The sender's chat name serves three roles: the log text, the notification title and the chat
    // screen opened on tap.
    String chatName = user.getChatName();
    
    if (Log.isLoggable(logTag, Log.INFO)) {
    	Log.i(logTag, "" + when + ") notifyOfNewChatMessage from " + chatName + ": " + msg);
    }
    CharSequence contentTitle = chatName;
    CharSequence contentText = msg;
    IntentWrapper intentWrapper = actMgr.createChatActivityIntent(chatName);      
    Intent notificationIntent = intentWrapper.getIntent();    
    final PendingIntent contentIntent = PendingIntent.getActivity(iCallApp, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);    

    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.flags |= Notification.FLAG_SHOW_LIGHTS;

    // Unlike a subscription request, only the default sound and vibration are requested here, not
    // the default lights.
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_VIBRATE;

    notificationManager.notify(NOTIFYID_MSG_IN, notification);
	}
	public void notifyForegroundService(Service service, int notifyId) {
		// Tapping the ongoing notification opens the keypad screen.
		final Intent intent = new Intent(iCallApp, KeypadActivity.class);
		final int icon = R.drawable.icall_icon_medium;

	    final PendingIntent pi = PendingIntent.getActivity(iCallApp,0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String contentText = "iCall running";
	    // The time is 0 rather than the current time. ONGOING_EVENT and NO_CLEAR stop the user
	    // from dismissing the notification while it is shown.
	    final Notification n = new Notification(icon, contentText, 0);
	    n.flags |= Notification.FLAG_ONGOING_EVENT;
	    n.flags |= Notification.FLAG_NO_CLEAR;
	    n.setLatestEventInfo(iCallApp, contentText, "Select to call or chat", pi);
		// startForeground shows n under the caller's notifyId and marks the service as running in
		// the foreground.
		service.startForeground(notifyId, n);
	}
}
