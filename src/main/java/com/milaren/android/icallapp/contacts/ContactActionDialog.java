/*
 * Builds and shows a per-contact action dialog with five rows: chat, delete from the roster,
 * toggle favorite, open the address-book entry, and call. createContactActionDialog creates a
 * fresh Dialog for the given contact. Each row is enabled (click listener, normal icon, black
 * text) only when the contact supports that action, and is greyed out otherwise.
 * showContactActionDialog then displays that dialog. One instance can be reused: icons are loaded
 * once in the constructor, while the dialog and the favorite flag are replaced on every create
 * call, and favorite changes are written straight to the device contacts provider.
 */
package com.milaren.android.icallapp.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.milaren.android.R;
import com.milaren.android.common.ActivityManager;
import com.milaren.android.comms.xmpp.ChatController;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.phone.KeypadIntent;
import com.milaren.android.utils.Log;

import java.util.List;

public class ContactActionDialog {
	private static final String logTag = "iCall.ContactListFragment";
	private ICallApplication iCallApp;
	private Activity activity;	
	private Dialog dialog;
	
	private Drawable deleteDrawable;		
	private Drawable deleteDisabledDrawable;		
	private Drawable favoriteDrawable;		
	private Drawable favoriteDisabledDrawable;		
	private Drawable favoriteSelectedDrawable;		
	private Drawable contactDrawable;		
	private Drawable contactDisabledDrawable;	
	private Drawable chatDrawable;		
	private Drawable chatDisabledDrawable;	
	private Drawable callDrawable;		
	private Drawable callDisabledDrawable;
	
	/**
	 * Favorite state of the contact the dialog was last built for; it is reset from the contact on
	 * each create call and flipped by the favorite row.
	 */
	private boolean isCurrentContactFav;
	private static final int ICON_TOP = 0;
	private static final int ICON_LEFT = 0;
		
	public ContactActionDialog(ICallApplication iCallApp, Activity activity) {
		this.iCallApp = iCallApp;
		this.activity = activity;
		if(Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "ContactActionDialog");
		}				

		// Each icon gets explicit pixel bounds because setCompoundDrawables draws a drawable at
		// its existing bounds rather than its intrinsic size, so the bounds must be set before the
		// rows use it.
		deleteDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_delete);
		deleteDrawable.setBounds(ICON_LEFT, ICON_TOP, 33, 42);
		deleteDisabledDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_delete_disabled);
		deleteDisabledDrawable.setBounds(ICON_LEFT, ICON_TOP, 33, 42);
		favoriteDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_favorite);
		favoriteDrawable.setBounds(ICON_LEFT, ICON_TOP, 53, 50);
		favoriteDisabledDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_favorite_disabled);
		favoriteDisabledDrawable.setBounds(ICON_LEFT, ICON_TOP, 53, 50);
		favoriteSelectedDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_favorite_selected);
		favoriteSelectedDrawable.setBounds(ICON_LEFT, ICON_TOP, 53, 50);
		contactDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_contact);
		contactDrawable.setBounds(ICON_LEFT, ICON_TOP, 54, 43);
		contactDisabledDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_contact_disabled);
		contactDisabledDrawable.setBounds(ICON_LEFT, ICON_TOP, 54, 43);
		chatDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_chat);
		chatDrawable.setBounds(ICON_LEFT, ICON_TOP, 49, 48);
		chatDisabledDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_chat_disabled);
		chatDisabledDrawable.setBounds(ICON_LEFT, ICON_TOP, 49, 48);
		callDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_call);
		callDrawable.setBounds(ICON_LEFT, ICON_TOP, 49, 48);
		callDisabledDrawable = iCallApp.getResources().getDrawable(R.drawable.swipe_call_disabled);
		callDisabledDrawable.setBounds(ICON_LEFT, ICON_TOP, 49, 48);
	}
	
    /**
     * Must run before showContactActionDialog, which shows the dialog assigned here. Contact
     * values are copied into finals so the row click listeners can capture them.
     */
    public void createContactActionDialog(final OnlineContact contact) {    	
    	final String chatName = contact.getUsername();
    	final String contactName = contact.getDisplayName();
    	final String displayName = contact.getDisplayName();
    	final List<String> phoneNumbers = contact.getPhoneNumbers();
    	final long selectedId = contact.getContactId();
    	
    	isCurrentContactFav = contact.isFavorite();

		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.contact_action);
		dialog.setTitle(contactName == null ? displayName : contactName);
		dialog.setCancelable(true);
		// set up MSG
		TextView textView = (TextView) dialog.findViewById(R.id.act_msg);
    	// When the contact is chatable, a tap opens the chat screen for its username; with no
    	// username the tap only closes the dialog.
    	if (contact.isChatable()) {
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "showContactActionDialog: act_msg: chatName = " + chatName);
					}		 			
					if (chatName != null) {
				 		ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
			 			actMgr.startChatActivity(chatName);
					}
					dialog.dismiss();
				}
			});
			textView.setCompoundDrawables(chatDrawable, null, null, null);		
			textView.setTextColor(Color.BLACK);
    	} else {
			textView.setCompoundDrawables(chatDisabledDrawable, null, null, null);		
			textView.setTextColor(Color.GRAY);
    	}
		// set up TRASH 
    	textView = (TextView) dialog.findViewById(R.id.act_trash);
    	// Delete is offered only for roster contacts and removes the contact by chat name through
    	// a new ChatController tied to this activity.
    	if (contact.isInRoster()) {   		
	    	textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "showContactActionDialog: act_trash: chatName = " + chatName);
					}			
					if (chatName != null) {
				 		ChatController chatController = new ChatController(iCallApp, activity);
				 		chatController.deleteContact(chatName, displayName);
					}
					dialog.dismiss();
				}
			});
			textView.setCompoundDrawables(deleteDrawable, null, null, null);		
			textView.setTextColor(Color.BLACK);    			
    	} else {
			textView.setCompoundDrawables(deleteDisabledDrawable, null, null, null);		
			textView.setTextColor(Color.GRAY);
    	}
		// set up FAV
		textView = (TextView) dialog.findViewById(R.id.act_fav);
		// The favorite row applies only to address-book contacts and acts only with a name and a
		// positive contact id; otherwise the tap does nothing and the dialog stays open. Example:
		// a non-favorite contact with id 12 flips to true, gets STARRED=1 written, and its row
		// switches to the selected icon and "Remove from Favorites" before the dialog closes.
		if (contact.isInAddressBook()) {			
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					if(Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "showContactActionDialog: act_fav: chatName = " + chatName);
					}
			 		if (contactName != null) {
			 			if (selectedId > 0L) {
				 			isCurrentContactFav = !isCurrentContactFav;
				 			TextView textView = (TextView) v;
							updateContactFavorite(selectedId, isCurrentContactFav, contact);
							updateEnabledFavRow(textView, isCurrentContactFav);
							dialog.dismiss();
			 			}
					}	
				}
			});
			// Icon and text follow the current favorite state instead of a fixed enabled icon.
			updateEnabledFavRow(textView, isCurrentContactFav);
			textView.setTextColor(Color.BLACK);
		} else {
			textView.setCompoundDrawables(favoriteDisabledDrawable, null, null, null);
			textView.setTextColor(Color.GRAY);
		}
			
    	// set up PIC
    	textView = (TextView) dialog.findViewById(R.id.act_pic);
    	// Opening the address-book entry also needs a name and a positive id, but unlike the
    	// favorite row the dialog closes either way.
    	if (contact.isInAddressBook()) {    		
			textView.setOnClickListener(new View.OnClickListener() {
		 		@Override
				public void onClick(View v) {
			 		if(Log.isLoggable(logTag, Log.DEBUG)) {
						Log.d(logTag, "showContactActionDialog: act_pic: contactName = " + contactName
							+ ", selectedId = " + selectedId);
			 		}
			 		if (contactName != null) {
			 			if (selectedId > 0L) {
			 		 		ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
			 		 		actMgr.startContactViewActivity(selectedId);
			 			}
					}	
			 		dialog.dismiss();
				}
			});
			textView.setCompoundDrawables(contactDrawable, null, null, null);		
			textView.setTextColor(Color.BLACK);    			
    	} else {
			textView.setCompoundDrawables(contactDisabledDrawable, null, null, null);		
			textView.setTextColor(Color.GRAY);
    	}
	 		
    	// set up PHONE
    	textView = (TextView) dialog.findViewById(R.id.act_phone);
    	if (contact.isPhonable()){    		
	    	textView.setOnClickListener(new View.OnClickListener() {
				 @Override
				public void onClick(View v) {
					// With one number the keypad opens directly. With several, a picker lists them
					// in stored order and the chosen index selects the number: two numbers give a
					// two-item list, and tapping the second dials items[1]. An empty list just
					// closes the dialog.
					if (!phoneNumbers.isEmpty()) {
						if (phoneNumbers.size() == 1) {
							String phoneNumber = phoneNumbers.get(0);
					 		if(Log.isLoggable(logTag, Log.DEBUG)) {
								Log.d(logTag, "showContactActionDialog: act_phone: phoneNumber = " + phoneNumber);
					 		}	
					 		ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
					 		actMgr.startActivity(new KeypadIntent(iCallApp, phoneNumber));						 		
					 	} else {
					 		final String[] items = phoneNumbers.toArray(new String[0]);
		                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		                    builder.setTitle("Pick a phone number");
		                    builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int indx) {
						 			String phoneNumber = items[indx];
						 			if(Log.isLoggable(logTag, Log.DEBUG)) {
										Log.d(logTag, "showContactActionDialog: multi act_phone: phoneNumber = " + phoneNumber);
							 		}		
						 			ICallApplication iCallApp = (ICallApplication) activity.getApplication();		 			
							 		ActivityManager actMgr = ActivityManager.getInstance(iCallApp);
							 		actMgr.startActivity(new KeypadIntent(iCallApp, phoneNumber));							 		
								}	    
		                    });
		                    AlertDialog alert = builder.create();
		                    alert.show();	
					 	}					 	
					}	
					// The action dialog closes right away even when the picker was just shown,
					// since the picker is a separate AlertDialog built on the activity.
					dialog.dismiss();
				}
			});
	    	textView.setCompoundDrawables(callDrawable, null, null, null);		
			textView.setTextColor(Color.BLACK);
    	} else {
	    	textView.setCompoundDrawables(callDisabledDrawable, null, null, null);		
			textView.setTextColor(Color.GRAY);
    	}
    }
	
    public void showContactActionDialog() {
		// Does not show the dialog when there is no activity or the activity is finishing, because
		// the dialog needs that activity's window.
		if (activity != null && !activity.isFinishing()) {
			dialog.show();
		}		
    }

	/**
	 * The parameter shadows the field; callers pass the value after it has been toggled.
	 */
	private void updateEnabledFavRow(TextView textView, boolean isCurrentContactFav) {
 		textView.setCompoundDrawables(isCurrentContactFav ?
 				favoriteSelectedDrawable : favoriteDrawable, null,  null, null);
 		textView.setText(isCurrentContactFav ? "Remove from Favorites" : "Add to Favorites");
	}
	
 	/**
 	 * Sets STARRED to 1 or 0 on the contact row matched by _ID, and sets the flag on the in-memory
 	 * contact before the write, so the object changes even if the provider updates nothing.
 	 * Returns false only when no row was updated. Any count other than one is logged: 0 rows logs
 	 * and returns false, and 2 rows logs but returns true.
 	 */
 	protected boolean updateContactFavorite(long selectedId, boolean isFav, OnlineContact contact) {
 		boolean updated = true;
 		String selection = ContactsContract.Contacts._ID + "=?";                       
 		String[] selectionArgs = { String.valueOf(selectedId) };
 		ContentValues updateValues = new ContentValues();
 		updateValues.put(ContactsContract.Contacts.STARRED, isFav ? 1 : 0);
 		contact.setFavorite(isFav);
 		int mRowsUpdated = activity.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, updateValues, 
 				selection, selectionArgs);
 		if (mRowsUpdated != 1) {
 			Log.w(logTag, "updateContactFavorite: updated "+ mRowsUpdated + " rows, selectedId = " + selectedId);
 		}
 		if (mRowsUpdated <= 0) {
 			updated = false;
 		}
 		return updated;
 	}
}
