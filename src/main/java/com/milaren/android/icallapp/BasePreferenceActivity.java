package com.milaren.android.icallapp;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.common.ActivityManager;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.widget.NavBar;

/**
 * Base of the app's preference screens: registers the activity, adds the navigation bar and routes the
 * shared options menu through it.
 */
public abstract class BasePreferenceActivity extends SherlockPreferenceActivity {

	protected ICallApplication iCallApp;
	protected Settings settings;
	protected NavBar navBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iCallApp = (ICallApplication) getApplication();
		settings = iCallApp.getSettings();
		// Paired with removeActivity in onDestroy; ICallApplication.die relies on this list to
		// finish every open screen.
		ActivityManager.getInstance(iCallApp).addActivity(this);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance(iCallApp).removeActivity(this);
		super.onDestroy();
	}

	/**
	 * @param pane the view to add the bar to, or null for no visible bar
	 * @param navId the tab to highlight, or 0 for none
	 */
	protected void initNavBar(ViewGroup pane, int navId) {
		navBar = NavBar.addNavBar(this, pane);
		navBar.highlightNav(navId);
	}

	public NavBar getNavBar() {
		return navBar;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Guarded because a subclass may never call initNavBar; onStop is guarded the same way.
		if (navBar != null) navBar.setParentVisible(true);
	}

	@Override
	protected void onStop() {
		if (navBar != null) navBar.setParentVisible(false);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// navBar is used without a null check, so a subclass must call initNavBar in onCreate
		// before the menu is built.
		return navBar.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return navBar.onOptionsItemSelected(item);
	}
}
