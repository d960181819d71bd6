/*
 * Shows the device address-book contacts merged with any extra contacts a subclass supplies, and
 * opens the action dialog for a tapped entry. populateContactList queries getContacts, turns each
 * row into an OnlineContact with its photo, adds the result of getMoreContacts, and installs a new
 * adapter over a sorted set. It runs from onCreate and again whenever the chat roster changes
 * while the fragment is started. Subclasses change what is shown by overriding getContacts,
 * getMoreContacts or populateContactList, and getContacts(ChatRoster) converts roster users for
 * them.
 */
package com.milaren.android.icallapp.contacts;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.milaren.android.R;
import com.milaren.android.comms.xmpp.BaseChatServiceListener;
import com.milaren.android.comms.xmpp.ChatPresence;
import com.milaren.android.comms.xmpp.ChatRoster;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.comms.xmpp.ChatUser;
import com.milaren.android.comms.xmpp.PresenceMode;
import com.milaren.android.comms.xmpp.PresenceType;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * Lists the address book contacts, plus any further contacts
 * supplied by subclasses through getMoreContacts().
 *
 */
public class ContactListFragment extends SherlockListFragment {
	private static final String logTag = "iCall.ContactListFragment";
	protected ICallApplication iCallApp;
	private ContactActionDialog contactActionDialog;
	/**
	 * Roster callbacks may arrive off the main thread, so the rebuild is posted through
	 * runOnUiThread, which calls the object's run method on the main thread rather than starting
	 * it as a thread.
	 */
	private BaseChatServiceListener chatListener =  new BaseChatServiceListener() {
		@Override
		public void onChatRosterChanged(ChatRoster chatRoster) {
			FragmentActivity fragAct = getActivity();
			if (fragAct != null) {
				fragAct.runOnUiThread(new Thread() {
					@Override
					public void run() {
						if (getActivity() != null) // detached before this ran
							populateContactList();
					}
				});
			}					
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "onCreate()");
		}
		super.onCreate(savedInstanceState);								
		// iCallApp must be set before populateContactList runs, since subclass overrides of it and
		// of getMoreContacts read the chat service from it.
		iCallApp = (ICallApplication) getActivity().getApplication();
		populateContactList();
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.contact_list, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered only between onStart and onStop. If the chat service is not
		// bound at onStart, roster changes are not followed until the next start.
		ChatService.ChatServiceBinder chatService = iCallApp.getChatService();
		if (chatService != null) {
			chatService.addChatServiceListener(chatListener);
		}					
	}

	@Override
	public void onStop() {
		ChatService.ChatServiceBinder chatService = iCallApp.getChatService();
		if (chatService != null) {
			chatService.removeChatServiceListener(chatListener);
		}			
		super.onStop();
	}

 	protected void populateContactList() {
 		// The TreeSet keeps entries in OnlineContact's own order and holds one entry for contacts
 		// that compare equal, so matching address-book and roster entries appear once.
 		Set<OnlineContact> contacts = new TreeSet<OnlineContact>();
       	Cursor contactCursor = getContacts();
	
   		// Get all of the contacts
   		contactCursor.moveToFirst();
   		while (!contactCursor.isAfterLast()) {
			// Columns are read by position, so any getContacts override must project _ID,
			// DISPLAY_NAME and STARRED in this order.
			long contactId = contactCursor.getLong(0);
			String displayName = contactCursor.getString(1);
			// STARRED is 1 for favorites; any other value counts as not favorite.
			boolean isFav = (contactCursor.getInt(2) == 1 ? true : false);
			OnlineContact contact = new OnlineContact(contactId, null, displayName);
			contact.setFavorite(isFav);
			contact.setInAddressBook(true);
			        
		    // If decoding a photo runs out of memory, the photo is skipped with a warning and the
		    // contact is still listed.
		    try {
		    	Bitmap addressBookAvatar = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(
		    			getActivity().getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
		    	if (addressBookAvatar != null) {
	    		    if (contact.getAvatarPhoto() == null) {
	    		    	contact.setAvatarPhoto(addressBookAvatar);
	    		    }
		    	}
		    } catch (OutOfMemoryError ex) {
		    	Log.w(logTag, "populateContactList: out memory loading contact photo: " + ex.getMessage());
		    }
			contacts.add(contact);
			contactCursor.moveToNext();
		}
		getActivity().stopManagingCursor(contactCursor);
		contactCursor.close();
		// Extra contacts, such as roster users, are added after the address-book rows; null means
		// there are none.
		List<OnlineContact> moreContacts = getMoreContacts();
		if (moreContacts != null) {
			contacts.addAll(moreContacts);
		}
		OnlineContactsAdapter adapter = new OnlineContactsAdapter(getActivity(), R.layout.contacts_online_row, 
				R.id.onlineContactName, contacts);			
		setListAdapter(null);
		setListAdapter(adapter);
	}

    protected Cursor getContacts()
    {
        // Gather Address Book Contacts
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[] { 
        	ContactsContract.Contacts._ID, 
        	ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.STARRED			// favorite
        };
        String selection = null;
        String selectionArgs[] = null;
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        // managedQuery ties the cursor to the activity; populateContactList releases and closes it
        // once read, as each refresh queries again.
        return getActivity().managedQuery(uri, projection, selection, selectionArgs, sortOrder);
	}

	protected List<OnlineContact> getMoreContacts() {
		return null;
	}
	
    @Override public void onListItemClick(ListView lv, View v, int position, long selectedId)
    {
        Object obj =  this.getListAdapter().getItem(position);
        if(Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "============ onListItemClick: item = " + obj);
        }
        if(Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "============ selectedId = " + selectedId);
        }
        OnlineContact contact = (OnlineContact) obj;
		String contactName = contact.getDisplayName();
        List<String> phoneNumbers = contact.getPhoneNumbers();
        
    	// For address-book contacts, the phone numbers are reloaded from the Data table on each
    	// tap, limited to phone-type rows. The list is cleared and refilled in place only when at
    	// least one row exists, and blank numbers are dropped: one real number and one empty
    	// string leave a one-entry list. With no rows, the numbers the contact already had are
    	// kept.
    	if (contact.isInAddressBook()) {
	       	Uri uri = ContactsContract.Data.CONTENT_URI;
	        String[] projection = new String[] { 
	        	ContactsContract.Data._ID, 
	        	ContactsContract.CommonDataKinds.Phone.NUMBER,
	            ContactsContract.CommonDataKinds.Phone.TYPE,
	            ContactsContract.CommonDataKinds.Phone.LABEL,
	        };
	        String selection = ContactsContract.Data.CONTACT_ID + "=? "
	        	+ "AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
	        long contactId = contact.getContactId();
	        if(Log.isLoggable(logTag, Log.DEBUG)) {
	            Log.d(logTag, "============ contactId = " + contactId);
	        }
	        String selectionArgs[] = new String[] { String.valueOf(contactId) };
	        String sortOrder = null;
	        Cursor phoneCursor = getActivity().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	        if (phoneCursor.getCount() == 0) {
	        	if(Log.isLoggable(logTag, Log.INFO)) {
	        		Log.i(logTag, "Contact phone: " + contactName + " had no phone numbers");
	        	}
	        } else {
	        	phoneNumbers.clear();
				phoneCursor.moveToFirst();
				while (!phoneCursor.isAfterLast()) {
					String phoneNumber = phoneCursor.getString(1);
					if (!TextUtils.isEmpty(phoneNumber)) {
						if(Log.isLoggable(logTag, Log.DEBUG)) {
							Log.d(logTag, "onListItemClick: act_phone: phoneNumber = " + phoneNumber);
						}
						phoneNumbers.add(phoneNumber);
					}
					phoneCursor.moveToNext();
				}
	        }
	        phoneCursor.close();
	    }
    		    		
		// One dialog helper is reused for the fragment's life; each tap rebuilds its dialog for
		// the tapped contact.
		if (contactActionDialog == null) {
			contactActionDialog = new ContactActionDialog(iCallApp, getActivity());
		}
		contactActionDialog.createContactActionDialog(contact);
		contactActionDialog.showContactActionDialog();
    }
    
    //PROTECTED
    protected List<OnlineContact> getContacts(ChatRoster chatRoster) {
    	// Turns every roster user into an OnlineContact flagged as in the roster, in the iteration
    	// order of the roster's user map.
    	List<OnlineContact> contacts = new ArrayList<OnlineContact>();
        // Get all of the contacts
    	Collection<ChatUser> buddies = chatRoster.getChatUsers().values();
    	for (ChatUser user : buddies) {
    		String username = user.getChatName();
    		String displayName =  user.getDisplayName();
    		ChatPresence chatPresence = user.getPresence();
    		// A user with no presence passes null to both lookups and keeps the contact's default
    		// audio and video flags.
    		String presenceTypeStr = chatPresence == null ? null : chatPresence.getType();
    		String presenceModeStr = chatPresence == null ? null : chatPresence.getMode();						
    		PresenceType presenceType = PresenceType.lookup(presenceTypeStr);
    		PresenceMode presenceMode = PresenceMode.lookup(presenceModeStr);						
			OnlineContact contact = new OnlineContact(username, presenceType, presenceMode);
			contact.setInRoster(true);
			contact.setDisplayName(displayName);
			// A roster avatar is copied only when present, so a contact without one keeps no
			// photo.
			if (user.getAvatarPhoto() != null) {
				contact.setAvatarPhoto(user.getAvatarPhoto());
				if(Log.isLoggable(logTag, Log.DEBUG)) {
					Log.d(logTag, "populateContactList: user " + username + " has an avatar photo");
				}
			} else {
				if(Log.isLoggable(logTag, Log.DEBUG)) {
					Log.d(logTag, "populateContactList: user " + username + " does not have an avatar photo");
				}
			}
			if (chatPresence != null) {
				contact.setAudioCapable(chatPresence.isAudioCapable());
				contact.setVideoCapable(chatPresence.isVideoCapable());
			}
			contacts.add(contact);
    	}
    	return contacts;
    }
}
