/*
 * Provides an activity with a five-tab navigation strip and the shared options menu, and owns a
 * chat and a call controller created for that activity. An activity builds it through addNavBar
 * and can pass a container to inflate the bar into. Releasing a touch on a tab calls selectNav,
 * which highlights that tab and starts its activity through ActivityManager. setParentVisible
 * passes the activity's visibility on to both controllers. Without a container, menus, controllers
 * and navigation still work, but highlighting is skipped.
 */
package com.milaren.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.R;
import com.milaren.android.common.ActivityManager;
import com.milaren.android.comms.sip.CallController;
import com.milaren.android.comms.xmpp.ChatController;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.billing.PurchaseActivity;
import com.milaren.android.icallapp.contacts.ContactTabActivity;
import com.milaren.android.icallapp.messaging.MessagingActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.phone.RecentsListActivity;
import com.milaren.android.icallapp.settings.PrefsActivity;
import com.milaren.android.icallapp.settings.Settings;

public class NavBar implements View.OnTouchListener {

	private final String logTag = "iCall.NavBar";
	
	/**
	 * Package-private, and set once in the constructor from the activity's application.
	 */
	ICallApplication iCallApp;
	
	/**
	 * ARGB values, both fully opaque, used for the tab text and, when a tab is selected, as a tint
	 * on its icon.
	 */
	private static int NAV_SELECTED_COLOR = 0xFFAAAAFF;
	private static int NAV_UNSELECTED_COLOR = 0xFF999999; 

	private Activity parent;
	/**
	 * True only when the views were inflated; otherwise every view and icon field below is null,
	 * so the view code checks this flag first.
	 */
	private boolean canBeVisible;
	/**
	 * Holds the last value passed to setParentVisible and stays false until the first call.
	 */
	private boolean parentVisible;
	
	private ViewGroup navView;
	private TextView navExtras, navContacts, navKeypad, navMail, navSettings;
	private Drawable iconExtras, iconContacts, iconKeypad, iconMail, iconSettings;
	
	private ChatController chatController;
	private CallController callController;
	
	private Settings settings;
	
	private ActivityManager activityManager;
	

	/**
	 * @param context the owning activity
	 * @param parentView the view to inflate the navigation bar into, or null for no visible bar
	 */
	private NavBar(Activity context, ViewGroup parentView) {
		this.parent = context;
		if (parentView != null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With attachToRoot true, inflate returns parentView itself, so navView is the
			// container and findViewById searches the whole container.
			navView = (ViewGroup)inflater.inflate(R.layout.widgets_nav_bar, parentView, true);
			navExtras = (TextView)navView.findViewById(R.id.navExtras);
			navContacts = (TextView)navView.findViewById(R.id.navContacts);
			navKeypad = (TextView)navView.findViewById(R.id.navKeypad);
			navMail = (TextView)navView.findViewById(R.id.navMail);
			navSettings = (TextView)navView.findViewById(R.id.navSettings);
			// Each tab sends its touches to onTouch below rather than to a click listener.
			navExtras.setOnTouchListener(this);
			navContacts.setOnTouchListener(this);
			navKeypad.setOnTouchListener(this);
			navMail.setOnTouchListener(this);
			navSettings.setOnTouchListener(this);
			
			canBeVisible = true;
			
			Drawable[] drawables;
			drawables = navExtras.getCompoundDrawables();
			// Index 1 of getCompoundDrawables is the top drawable, so each tab's icon must be set
			// above its text in the layout; highlightNav dereferences it, so it must be present.
			iconExtras = drawables[1];
			drawables = navContacts.getCompoundDrawables();
			iconContacts = drawables[1];
			drawables = navKeypad.getCompoundDrawables();
			iconKeypad = drawables[1];
			drawables = navMail.getCompoundDrawables();
			iconMail = drawables[1];
			drawables = navSettings.getCompoundDrawables();
			iconSettings = drawables[1];			
		} else {
			canBeVisible = false;
		}
		
		// The controllers and settings are created even without a visible bar, so menu handling
		// and navigation work either way.
		iCallApp = (ICallApplication)parent.getApplication();
		
		chatController = new ChatController(iCallApp, parent);
		callController = new CallController(iCallApp, parent);
		
		this.settings = iCallApp.getSettings();
		
		this.activityManager = ActivityManager.getInstance(iCallApp);
	}
	
	public static NavBar addNavBar(Activity context) {
		return NavBar.addNavBar(context, null);
	}
	
	public static NavBar addNavBar(Activity context, ViewGroup parentView) {
		return new NavBar(context, parentView);
	}
	
	/**
	 * SRC_ATOP tints only the icon's opaque pixels and keeps its shape; unselecting removes the
	 * tint entirely.
	 */
	private void highlightNav(boolean selected, TextView navTextView, Drawable icon) {
		if (selected) {
			navTextView.setTextColor(NAV_SELECTED_COLOR);
			icon.setColorFilter(NAV_SELECTED_COLOR, PorterDuff.Mode.SRC_ATOP);
		} else {
			navTextView.setTextColor(NAV_UNSELECTED_COLOR);
			icon.clearColorFilter();
		}
	}
	
	/**
	 * @param navId - id of the navigation item to highlight, e.g. R.id.navExtras
	 */
	public void highlightNav(int navId) {
		// Every tab is set on each call, so at most one ends up highlighted, and an id that
		// matches no tab clears them all.
		if (canBeVisible) {
			highlightNav(navId == R.id.navExtras, navExtras, iconExtras);
			highlightNav(navId == R.id.navContacts, navContacts, iconContacts);
			highlightNav(navId == R.id.navKeypad, navKeypad, iconKeypad);
			highlightNav(navId == R.id.navMail, navMail, iconMail);
			highlightNav(navId == R.id.navSettings, navSettings, iconSettings);
		}
	}

	public void selectNav(int navId) {
		
		if (canBeVisible) {
			highlightNav(navId);
		}
		
		// Ids other than the five tabs start no activity.
		if (navId == R.id.navExtras) {
        	activityManager.startActivity(PurchaseActivity.class);
		} else if (navId == R.id.navContacts) {
			activityManager.startActivity(ContactTabActivity.class);
		} else if (navId == R.id.navKeypad) {
			activityManager.startActivity(KeypadActivity.class);
		} else if (navId == R.id.navMail) {
			activityManager.startActivity(MessagingActivity.class);
		} else if (navId == R.id.navSettings) {
			activityManager.startActivity(PrefsActivity.class);
		}
	}

	/**
	 * 
	 * @param txtView
	 */
	private void selectNavByView(TextView txtView) {
		int navId = txtView.getId();
		selectNav(navId);
	}
	
	/**
	 * Consumes down and up events; navigation happens when the touch is released.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean consumed = false;

		// Returning true for a down event bypasses the view's own touch handling and keeps the
		// later up event coming to this listener; move and cancel events are not consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_UP) {
			
			boolean actionDown = (event.getAction() == MotionEvent.ACTION_DOWN);
			
			switch (view.getId()) {
				case R.id.navExtras:
				case R.id.navContacts:
				case R.id.navKeypad:
				case R.id.navMail:
				case R.id.navSettings:
					if (!actionDown) {
						TextView txtView = (TextView)view;
						selectNavByView(txtView);
					}
					break;
					
				// Touches on unknown views are still consumed, because consumed is set after the
				// switch.
				default:
			}
			consumed = true;
		}
		return consumed;
	}

	
    public ViewGroup getNavView() {
		return navView;
	}

	/**
	 * @return the parentVisible
	 */
	public boolean isParentVisible() {
		return parentVisible;
	}

	/**
	 * @param parentVisible the parentVisible to set
	 */
	public void setParentVisible(boolean parentVisible) {
		chatController.setParentVisible(parentVisible);
		callController.setParentVisible(parentVisible);
		this.parentVisible = parentVisible;
	}

	public ChatController getChatController() {
		return chatController;
	}

	public CallController getCallController() {
		return callController;
	}

	public ActivityManager getActivityManager() {
		return this.activityManager;
	}
	
	
	/**
	 * Inflates the application menu into the options menu of the given activity.
	 */
	public boolean onCreateOptionsMenu(SherlockListActivity act, Menu menu) {
		// All three overloads share this body and differ only in which ActionBarSherlock activity
		// type supplies getSupportMenuInflater; returning true lets the menu be shown.
		MenuInflater inflater = act.getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onCreateOptionsMenu(SherlockPreferenceActivity act, Menu menu) {
		MenuInflater inflater = act.getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onCreateOptionsMenu(SherlockActivity act, Menu menu) {
		MenuInflater inflater = act.getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(item.getItemId());
	}
	
	public boolean onOptionsItemSelected(int itemId) {
		// Every id, handled or not, returns true, so callers treat the item as consumed; closing
		// the app logs the activity list before iCallApp.die().
		switch (itemId) {
		case R.id.itemCloseApp:
			activityManager.dumpActivityList("from die menu item");
			iCallApp.die();
			break;
		case R.id.itemRecents:
        	activityManager.startActivity(RecentsListActivity.class);
			break;
		}
		return true;
	}
}
