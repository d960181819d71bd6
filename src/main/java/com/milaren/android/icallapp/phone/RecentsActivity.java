/*
 * Base for the two recent-call screens. It sets up the shared pane and navigation bar, opens the
 * keypad with a row's number on tap, and drives an Edit/Done/Clear action menu. RecentCallsAdapter
 * reads the edit flag back through areRowsDeletable, so toggling it and calling
 * notifyDataSetChanged switches rows between their normal button and a delete button. Subclasses
 * must supply clearRecentCallsList and assign adapter before the options menu is first built.
 */
package com.milaren.android.icallapp.phone;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.R;
import com.milaren.android.icallapp.BaseListActivity;
import com.milaren.android.utils.Log;

public abstract class RecentsActivity extends BaseListActivity implements RecentCallsAdapter.RowsDeletable {

	private static final String logTag = "iCall.RecentsActivity";

	protected RecentCallsAdapter adapter;
	protected boolean inEditMode;
	protected Menu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_recents_pane);
		ViewGroup recentsPane = (ViewGroup) findViewById(R.id.recentsPane);
		initNavBar(recentsPane, 0);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    Object o = this.getListAdapter().getItem(position);
	    if (Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "onListItemClick: item = " + o);
	    // Use navigation system to instantiate the Keypad with the number so user can make call.
	    navBar.getActivityManager().startActivity(new KeypadIntent(iCallApp, o.toString()));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// setEditMode dereferences adapter, so a subclass that has not yet set it would fail here.
		setEditMode(false);
		return super.onCreateOptionsMenu(menu);
	}

	protected void setEditMode(boolean editMode) {
		inEditMode = editMode;
		// Removing all three items first keeps repeated toggles from stacking duplicate items.
		menu.removeItem(R.id.itemClear);
		menu.removeItem(R.id.itemEdit);
		menu.removeItem(R.id.itemDone);
		MenuItem item;
		if (this.inEditMode) {
			item = menu.add(Menu.NONE, R.id.itemDone, Menu.NONE, "Done");
			item.setIcon(R.drawable.btn_check_buttonless_on);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			item = menu.add(Menu.NONE, R.id.itemClear, Menu.NONE, "Clear");
			item.setIcon(R.drawable.ic_menu_delete);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			item = menu.add(Menu.NONE, R.id.itemEdit, Menu.NONE, "Edit");
			item.setIcon(R.drawable.ic_menu_edit);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
	    // Clear is handled fully here and returns true without reaching super; Edit and Done still
	    // pass through to super.
	    if (itemId == R.id.itemClear) {
	    	clearRecentCallsList();
	    } else {
			if (itemId == R.id.itemEdit) {
				setEditMode(true);
			} else if (itemId == R.id.itemDone) {
				setEditMode(false);
			}
			result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}

    protected abstract void clearRecentCallsList();
    
	@Override
	public boolean areRowsDeletable() {
		return inEditMode;
	}
	
	@Override
	public void onRowDeleted(int position) {
	}
}
