/*
 * Renders each recent-call row for a list screen. getView fills in the number or contact name, a
 * type or count label with the call's end time, and a right-hand image button. The button's role
 * comes from the owning activity's edit state or from buttonType. The hosting activity must
 * implement RowsDeletable because every bind casts it, and in edit mode its areRowsDeletable
 * overrides buttonType with DELETE. A delete click removes the entry from the backing list and
 * from the CallController, then notifies the activity and refreshes; any other button opens the
 * detail screen for the row's number.
 */
package com.milaren.android.icallapp.phone;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milaren.android.R;
import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.CallController;
import com.milaren.android.icallapp.BaseListActivity;

import java.util.List;

public class RecentCallsAdapter extends ArrayAdapter<RecentCall> {

    private final String logTag = "iCall.RecentCallsAdapter";
    private BaseListActivity activity;
    /**
     * Same list object handed to super, so removing from it here changes what the adapter shows.
     */
    private List<RecentCall> calls;
    private boolean showInOut;
    private boolean showCount;
    /**
     * When true, a delete drops only this row's single Call; otherwise every recent call with the
     * row's number is removed.
     */
    private boolean removeSingleRow;
    private RightButtonType buttonType = RightButtonType.NONE;

    public enum RightButtonType {
        NONE, 		// no button
        DETAILS, 	// show more details button if present
        DELETE		// show delete item button if present
    }
    
    public interface RowsDeletable {
    	
    	boolean areRowsDeletable();

    	public void onRowDeleted(int position);
    }

	public RecentCallsAdapter(BaseListActivity ctx, int resourceId, int viewId, List<RecentCall> objects, boolean showInOut, boolean showCount) {
		super(ctx, resourceId, viewId, objects);
		activity = ctx;
		calls = objects;
		this.showInOut = showInOut;
		this.showCount = showCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup viewGroup = (ViewGroup) super.getView(position, convertView, parent);
		final RecentCall recentCall = getItem(position);
		final RowsDeletable rowsDeletableActivity = (RowsDeletable) activity;
		String phoneNumber = recentCall.getPhoneNumber();
		String name = activity.getNavBar().getCallController().findContactName(phoneNumber);
		// Without a contact match, the text that super already set from the item stays in place.
		if (name != null) {
			TextView phoneNumberView = (TextView) viewGroup.findViewById(R.id.phoneNumber);
			phoneNumberView.setText(name);
		}
		Call call = recentCall.getCall();
		if (call != null) {
			CharSequence dateStr = DateFormat.format("E, h:mm aa", call.getEndCallTime());
			Call.Type callType = call.getType();
			String typeStr = "";
			if (showInOut) {
				if (callType == Call.Type.INBOUND) {
					typeStr = "(in)";
				} else if (callType == Call.Type.OUTBOUND) {
					typeStr = "(out)";
				}
			}
			// The count label replaces any in/out label, so with both flags set a row grouping
			// three calls reads "(3)" followed by two spaces and the time.
			if (showCount) {
				typeStr = "(" + recentCall.getCount() +")";
			}

			dateStr = typeStr + "  " + dateStr;
			TextView phoneTimeView = (TextView) viewGroup.findViewById(R.id.phoneTime);
			phoneTimeView.setText(dateStr);
		}
		ImageView imageView = (ImageView) viewGroup.findViewById(R.id.callButton);
		// Edit mode wins over the configured type: a list set to DETAILS still shows delete icons
		// while editing.
		final RightButtonType type = rowsDeletableActivity.areRowsDeletable() ? RightButtonType.DELETE : buttonType; 
		if (type == RightButtonType.NONE) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			int resource = (type == RightButtonType.DETAILS) ? R.drawable.btn_zoom_up_normal : R.drawable.ic_delete;
			imageView.setImageResource(resource);
		}
		// type and position are captured at bind time; a listener is attached even for NONE,
		// though the button is hidden then.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == RightButtonType.DELETE) {
					if (removeSingleRow) {
						removeCall(position, recentCall.getCall());
					} else {
						removeCalls(position, recentCall.getPhoneNumber());
					}
					// The activity is told before the refresh, and the backing list has already
					// shrunk by then.
					rowsDeletableActivity.onRowDeleted(position);
					notifyDataSetChanged();
				} else {
					activity.getNavBar().getActivityManager().startRecentsDetailActivity(recentCall.getPhoneNumber());
				}
			}
		});
		return viewGroup;
	}

    private void removeCalls(int position, String phoneNumber) {
        calls.remove(position);
		CallController callController = activity.getNavBar().getCallController();
		callController.removeRecentCallsByPhoneNumber(phoneNumber);
	}

	private void removeCall(int position, Call call) {
        calls.remove(position);
		CallController callController = activity.getNavBar().getCallController();
		callController.removeRecentCall(call);
	}

	public RightButtonType getRightButtonType() {
		return buttonType;
	}

	public void setRightButtonType(RightButtonType type) {
		buttonType = type;
	}

	public boolean isRemoveSingleRow() {
		return removeSingleRow;
	}

	public void setRemoveSingleRow(boolean removeSingleRow) {
		this.removeSingleRow = removeSingleRow;
	}
}
