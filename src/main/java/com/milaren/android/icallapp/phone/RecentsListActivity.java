/*
 * Shows one row per phone number with how many recent calls it has, and each row's button opens
 * the detail screen. The call history is loaded once at creation and regrouped into a fresh
 * adapter on every start, so returning from the detail screen picks up deletions. Clear confirms
 * and then empties the whole history.
 */
package com.milaren.android.icallapp.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.milaren.android.R;
import com.milaren.android.comms.sip.CallController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentsListActivity extends RecentsActivity {

	private static final String logTag = "iCall.RecentsListActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navBar.getCallController().loadRecentCalls();
	}

	@Override
	protected void onStart() {
		super.onStart();
		populateRecentsList();
	}
	
	public void populateRecentsList() {
		CallController callController = navBar.getCallController();
		List<RecentCall> recentCalls = callController.getRecentCalls();
		recentCalls = groupByPhoneNumber(recentCalls);
		adapter = new RecentCallsAdapter(this, R.layout.phone_recents_row, R.id.phoneNumber,	recentCalls, false, true);
		RecentCallsAdapter.RightButtonType type = RecentCallsAdapter.RightButtonType.DETAILS;
		adapter.setRightButtonType(type);
		setListAdapter(adapter);
	}
	
	/**
	 * The first call seen for each number stands for the group; its count is reset to 0 and then
	 * raised once per matching call, so calls A, B, A give A with 2 and B with 1. These counts are
	 * set on the controller's own RecentCall objects.
	 */
	private List<RecentCall> groupByPhoneNumber(List<RecentCall> recentCalls) {
		Map<String, RecentCall> contactCallsMap = new HashMap<String, RecentCall>();
		for (RecentCall call : recentCalls) {
			String phNum = call.getPhoneNumber();
			RecentCall contact = contactCallsMap.get(phNum);
			if (contact == null) {
				contactCallsMap.put(phNum, call);
				contact = call;
				contact.setCount(0);
			}
			contact.incrementCount();
		}
		List<RecentCall> contactCalls = new ArrayList<RecentCall>();
		// Row order follows HashMap iteration, not call order.
		for (RecentCall call : contactCallsMap.values()) {
			contactCalls.add(call);
		}
		return contactCalls;
	}
	
	@Override
	protected void clearRecentCallsList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = "Clear Recent Calls list?";
		builder.setMessage(msg);
		builder.setCancelable(true);
		builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				CallController callController = new CallController(iCallApp, RecentsListActivity.this);
				callController.clearRecentCalls();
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
