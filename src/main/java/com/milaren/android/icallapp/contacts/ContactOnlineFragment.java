/*
 * Lists the chat roster's contacts plus a fixed voicemail entry, without the address book. Its
 * populateContactList override replaces the base one, so onCreate and roster-change callbacks both
 * rebuild from the roster. While the chat service or roster is not yet available, it only logs a
 * warning and leaves the current list as it is.
 */
package com.milaren.android.icallapp.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milaren.android.R;
import com.milaren.android.comms.xmpp.ChatRoster;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.utils.Log;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ContactOnlineFragment extends ContactListFragment {
	private final String logTag = "iCall.ContactOnlineFragment";

	@Override
	protected void populateContactList() {
		String warnMsg = null;	
		ChatService.ChatServiceBinder chatService = iCallApp.getChatService();
		if (chatService == null) {
			warnMsg = "Chat service not up yet";
		} else {
			ChatRoster roster = chatService.getChatRoster();			
			if (roster == null) {							
				warnMsg = "Chat roster not set yet";
			} else {
				populateContactList(roster);
			}
		}
		if (warnMsg != null) {
			Log.w(logTag, warnMsg);
		}		
	}
	
	private void populateContactList(ChatRoster roster) {
		 		
 		Set<OnlineContact> contacts = new TreeSet<OnlineContact>();

        // Add the voicemail number as a contact entry.
        OnlineContact contact = new OnlineContact(0L, null, "iCall Voicemail");
        String phoneNumber = "voicemail";
        contact.getPhoneNumbers().add(phoneNumber);
        Bitmap icallAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.icon32);
		contact.setAvatarPhoto(icallAvatar);
        contacts.add(contact);

		// Roster contacts are merged into the same sorted set, so one comparing equal to the
		// voicemail entry would not be added again.
		List<OnlineContact> rosterContacts = getContacts(roster);
		contacts.addAll(rosterContacts);
		OnlineContactsAdapter adapter = new OnlineContactsAdapter(getActivity(), R.layout.contacts_online_row, 
				R.id.onlineContactName, contacts);			
		setListAdapter(null);
		setListAdapter(adapter);			
	}
}
