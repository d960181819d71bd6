/*
 * Tabbed contacts screen. onCreate lays out the pane, attaches the nav bar and adds three
 * action-bar tabs, each of which swaps a fresh fragment into contactTabContent. The menu is the
 * shared one plus Add Contact, whose click opens the nav bar's add-contact dialog.
 */
package com.milaren.android.icallapp.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.R;
import com.milaren.android.icallapp.BaseFragmentActivity;
import com.milaren.android.utils.Log;

/**
 * Contacts screen: All, Favorites and Online tabs above the nav bar, and Add Contact in the menu.
 */
public class ContactTabActivity extends BaseFragmentActivity {
	private static final String logTag = "iCall.ContactTabActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "onCreate()");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_tab);
		ViewGroup contactPane = (ViewGroup) findViewById(R.id.contactTabPane);
		// navBar must exist before the menu callbacks run, since both of them use it.
		initNavBar(contactPane, R.id.navContacts);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The first tab added becomes the selected one, so the All list shows without a click.
		addTab(actionBar, "All", ContactAllFragment.class);
		addTab(actionBar, "Favorites", ContactFavsFragment.class);
		addTab(actionBar, "Online", ContactOnlineFragment.class);
	}

	/**
	 * Each selection shows a new fragment, so the list is read afresh.
	 */
	private void addTab(ActionBar actionBar, String text, final Class<? extends Fragment> fragmentClass) {
		actionBar.addTab(actionBar.newTab().setText(text).setTabListener(new ActionBar.TabListener() {
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.replace(R.id.contactTabContent, Fragment.instantiate(ContactTabActivity.this, fragmentClass.getName()));
			}

			// Nothing to remove here: the next tab's replace drops the old fragment.
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			// Reselecting a tab keeps the fragment already shown.
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		}));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.addContact, Menu.NONE, "Add Contact");
		// The base class inflates the shared menu after this item has been added.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.addContact) {
			navBar.getChatController().showAddContactDialog();
			return true;
		}
		// Any other item is a shared menu item and goes to the nav bar.
		return super.onOptionsItemSelected(item);
	}
}
