/*
 * Shows every recent call for one phone number, taken from the tail of the launching intent's data
 * URI. Each start re-reads the number and rebuilds the adapter from the CallController's list,
 * with in/out labels, no counts and per-call deletion. Up navigation returns to the grouped list
 * and closes this screen. Clear asks for confirmation and then removes every call for the number.
 */
package com.milaren.android.icallapp.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.milaren.android.R;
import com.milaren.android.comms.sip.CallController;
import com.milaren.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentsDetailActivity extends RecentsActivity {
	
	private static final String logTag = "iCall.RecentsDetailActivity";
	private String phoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		Uri data = intent.getData();
		// The phone number follows an 8-character prefix in the data URI
		if (data != null && data.toString().length() > 8) {
			phoneNumber = data.toString().substring(8);
		}
		populateRecentsList();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			navBar.getActivityManager().startActivity(RecentsListActivity.class);
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	public void populateRecentsList() {
		CallController callController = navBar.getCallController();
		List<RecentCall> recentCalls = callController.getRecentCalls();
		recentCalls = filterByPhoneNumber(recentCalls, phoneNumber);
		adapter = new RecentCallsAdapter(this, R.layout.phone_recents_row, R.id.phoneNumber,	recentCalls, true, false);
		// In edit mode each delete removes only that one call, not every call for the number.
		adapter.setRemoveSingleRow(true);
		setListAdapter(adapter);
	}
	
	/**
	 * Exact string match only, so the same number written differently is not included; a null
	 * number returns an empty list rather than all calls.
	 */
	private List<RecentCall> filterByPhoneNumber(List<RecentCall> recentCalls, String phoneNumber) {
		List<RecentCall> contactCalls = new ArrayList<RecentCall>();
		if (phoneNumber != null) {
			for (RecentCall call : recentCalls) {
				String phNum = call.getPhoneNumber();
				if (phNum.equals(phoneNumber)) {
					contactCalls.add(call);
				}
			}
			return contactCalls;
		}
		return contactCalls;
	}
	
    @Override
    protected void clearRecentCallsList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String name = getNavBar().getCallController().findContactName(phoneNumber);
        // Without a contact name, the dialog falls back to a formatted form of the number.
        if (name == null) {
            name = StringUtils.decoratePhoneNumber(phoneNumber);
        }       
        String msg = "Clear Recent Calls for\n" + name + "?";
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // A fresh controller is built here instead of using the navigation bar's;
                // afterwards the list is rebuilt from navBar's controller and a new adapter
                // replaces the old one.
                CallController callController = new CallController(iCallApp, RecentsDetailActivity.this);
                callController.removeRecentCallsByPhoneNumber(phoneNumber);
                populateRecentsList();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel(); 
            }       
        });
        AlertDialog alert = builder.create();
        alert.show(); 
    }
}
