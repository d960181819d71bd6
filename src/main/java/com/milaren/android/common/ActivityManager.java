/*
 * Keeps one app-wide registry of live activities and funnels every screen launch through the
 * application context. The first getInstance call creates the single instance, and later calls
 * return it. Activities join and leave a set through addActivity and removeActivity. addActivity
 * also records the latest recents, keypad, messaging and chat screens for the typed getters. Each
 * public startActivity overload wraps its target in an IntentWrapper and passes it to the private
 * startActivity. The contact, in-call and recents-detail starters build their own Android intents
 * and launch them directly. Lookups and the visibility check scan the set.
 */
package com.milaren.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.milaren.android.comms.xmpp.ChatSession;
import com.milaren.android.icallapp.BaseActivity;
import com.milaren.android.icallapp.BaseFragmentActivity;
import com.milaren.android.icallapp.BaseListActivity;
import com.milaren.android.icallapp.BasePreferenceActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.messaging.ChatActivity;
import com.milaren.android.icallapp.messaging.ChatIntent;
import com.milaren.android.icallapp.messaging.MessagingActivity;
import com.milaren.android.icallapp.phone.InCallActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.phone.RecentsDetailActivity;
import com.milaren.android.icallapp.phone.RecentsListActivity;
import com.milaren.android.utils.Log;
import com.milaren.android.utils.StringUtils;
import com.milaren.android.widget.NavBar;

import java.util.HashSet;
import java.util.Set;

public class ActivityManager {
	/**
	 * Set by the first getInstance call; the application passed to any later call is ignored.
	 */
	private static ActivityManager instance = null;
	private static final String logTag = "iCall.ActivityManager";
	@SuppressWarnings("unused")
	private ICallApplication iCallApp;
	private Set<Activity> activities;
	private RecentsListActivity recentsListActivity;
	private KeypadActivity keypadActivity;
	private MessagingActivity messagingActivity;
	private ChatActivity chatActivity;
	
	public static ActivityManager getInstance(ICallApplication iCallApp) {
		if (ActivityManager.instance == null) {
			ActivityManager.instance = new ActivityManager(iCallApp);
		}
		return ActivityManager.instance;
	}
	private ActivityManager(ICallApplication iCallApp) {
		this.activities = new HashSet<Activity>();
		this.iCallApp = iCallApp;
	}

	/**
	 * Adding the same activity twice leaves one entry, since the set is a HashSet. removeActivity
	 * takes an entry out when its activity is destroyed; the typed fields keep the last one of
	 * each type.
	 */
	public void addActivity(Activity act) {
			activities.add(act);
			if (act instanceof RecentsListActivity) {
				recentsListActivity = (RecentsListActivity) act;
			} else if (act instanceof KeypadActivity) {
				keypadActivity = (KeypadActivity) act;
			} else if (act instanceof MessagingActivity) {
				messagingActivity = (MessagingActivity) act;
			} else if (act instanceof ChatActivity) {
				chatActivity = (ChatActivity) act;
			}
	}
	public void removeActivity(Activity act) {
		activities.remove(act);
	}
	private void startActivity(IntentWrapper intentWrapper, boolean recordAsLastStartedActivity) {
		// The start time is read only when info logging is on.
		if (Log.isLoggable(logTag, Log.INFO)) {
			String time = intentWrapper.getTimeStarted();
			Log.i(logTag, "startActivity: intent time = " + time + ", intent = " + intentWrapper.getIntent());
		}
		// The launch goes through the application, not an activity. Android requires
		// FLAG_ACTIVITY_NEW_TASK for starts from a non-activity context, which is why
		// IntentWrapper adds it to every wrapped intent.
		iCallApp.startActivity(intentWrapper.getIntent());		
	}
	public void startActivity(Class<? extends Activity> cls, boolean recordAsLastStartedActivity) {
		IntentWrapper intentWrapper = new IntentWrapper(this.iCallApp, cls);
		startActivity(intentWrapper, recordAsLastStartedActivity);
	}
	public void startActivity(Class<? extends Activity> cls) {
		startActivity(cls, true);
	}

	public void startActivity(IntentWrapper intentWrapper) {
		startActivity(intentWrapper, true);
	}
	/**
	 * IntentWrapperFactory picks the wrapper subclass from the intent's target class, so chat,
	 * keypad and callpad targets get their own wrapper types. fromContext serves only as the
	 * wrapper's context; the launch itself still goes through the application.
	 */
	public void startActivity(Context fromContext, Intent intent, boolean recordAsLastStartedActivity) {
		IntentWrapper intentWrapper = IntentWrapperFactory.createIntentWrapper(fromContext, intent);
		startActivity(intentWrapper, recordAsLastStartedActivity);
	}
	public void startActivity(Context fromContext, Intent intent) {
		startActivity(fromContext, intent, true);
	}
	public void restartLastActivity() {
		// always falls back to the keypad
		startActivity(KeypadActivity.class);
	}

	public ChatIntent createChatActivityIntent(String chatName) {
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "createChatActivityIntent: chatName = " + chatName);
		}
		return new ChatIntent(iCallApp, chatName);
	}
	public ChatIntent createChatActivityIntent(String newChatName, String newDisplayName, String newGroupName) {
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "createChatActivityIntent: newChatName = " + newChatName);
		}
		return new ChatIntent(iCallApp, newChatName, newDisplayName, newGroupName);
	}
	public void startChatActivity(String chatName) {
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "startChatActivity: chatName = " + chatName);
		}
		ChatIntent intent = createChatActivityIntent(chatName);
		// ChatIntent is an IntentWrapper, so chat screens start through the same private path as
		// every other wrapped intent.
		startActivity(intent,true);
	}

	public void startChatActivity(ChatSession chatSession) {
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "startChatActivity: chatSession = " + chatSession);
		}
		ChatIntent intent = new ChatIntent(iCallApp, chatSession);
		startActivity(intent, true);
	}
	public void startContactViewActivity(long selectedId) {
		String uriStr = "content://contacts/people/" + selectedId;
		Uri uri = Uri.parse(uriStr);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "startContactEditActivity: intent = " + intent);
		}
		iCallApp.startActivity(intent);
	}
	public void startInCallActivity(String phoneNumber) {
		// The number is used as given, without stripping. For "5551234" the URI is
		// content:5551234, an opaque URI whose text after the scheme is the number.
		String uriStr = "content:" + phoneNumber;
		Uri uri = Uri.parse(uriStr);
		// An explicit component plus action and data: InCallActivity is started directly, and the
		// action and URI only carry the number to it.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, iCallApp, InCallActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "startInCallActivity: intent = " + intent);
		}
		iCallApp.startActivity(intent);
	}
	public void startRecentsDetailActivity(String phoneNumber) {
		// Unlike startInCallActivity, the number first passes through StringUtils.stripPhoneNumber
		// before becoming the URI data.
		String uriStr = "content:" + StringUtils.stripPhoneNumber(phoneNumber, false);
		Uri uri = Uri.parse(uriStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, iCallApp, RecentsDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "startRecentsDetailActivity: intent = " + intent);
		}
		iCallApp.startActivity(intent);
	}
	public boolean finishLastActivity() {
		return false;
	}
	
	/**
	 * Calls finish on each tracked activity but does not touch the set; entries leave only when
	 * removeActivity is called for them.
	 */
	public void finishAllActivities() {
		for(Activity act : activities) {
			Log.w(logTag, "die: finishing activity: " + act);
			act.finish();
		}
	}
	public ChatActivity getChatActivity() {
		return chatActivity;
	}
	public KeypadActivity getKeypadActivity() {
		return keypadActivity;
	}
	public RecentsListActivity getRecentsListActivity() {
		return recentsListActivity;
	}
	public MessagingActivity getMessagingActivity() {
		return messagingActivity;
	}
	
	
	public void dumpActivityList(String caption) {
		if (Log.isLoggable(logTag, Log.INFO)) {
			Log.i(logTag, "dumpActivityList:-----: " + caption);
			for (Activity act : activities) {
				Log.i(logTag, "dumpActivityList: " + act);
			}
		}
	}
	/**
	 * Matching uses isInstance, so subclasses of cls count as well. An empty set gives false.
	 */
	public boolean isActivityCreated(Class<? extends Activity> cls) {
		boolean created = false;

		for (Activity act : activities) {
			if (cls.isInstance(act)) {
				created = true;
				break;
			}
		}		
		return created;
	}
	/**
	 * Returns the first match in HashSet iteration order, which is unspecified when several
	 * activities match, or null when none does.
	 */
	public Activity getCreatedActivity(Class<? extends Activity> cls) {
		Activity activity = null;
		
		for (Activity act : activities) {
			if (cls.isInstance(act)) {
				activity = act;
				break;
			}
		}	
		return activity;
	}
	/**
	 * Only activities extending one of the four base classes are checked; any other activity, or
	 * one whose nav bar is null, is skipped. The scan stops at the first nav bar whose
	 * isParentVisible is true, and an empty set gives false.
	 */
	public boolean isApplicationVisible() {
		NavBar navBar = null;
		boolean visible = false;
		
		for (Activity act : activities) {
			navBar = null;
			if (act instanceof BaseActivity) {
				navBar = ((BaseActivity) act).getNavBar();
			} else if (act instanceof BaseListActivity) {
				navBar = ((BaseListActivity) act).getNavBar();
			} else if (act instanceof BaseFragmentActivity) {
				navBar = ((BaseFragmentActivity) act).getNavBar();
			} else if (act instanceof BasePreferenceActivity) {
				navBar = ((BasePreferenceActivity) act).getNavBar();
			}
			if (navBar != null) {
				if (navBar.isParentVisible()) {
					visible = true;
					break;
				}
			}
		}	
		return visible;
	}

}
