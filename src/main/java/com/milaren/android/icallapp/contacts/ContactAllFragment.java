/*
 * Adds the chat roster's contacts to the address-book list built by the base class. It returns
 * null, which leaves only address-book entries, while the chat service or its roster is
 * unavailable.
 */
package com.milaren.android.icallapp.contacts;

import com.milaren.android.comms.xmpp.ChatRoster;
import com.milaren.android.comms.xmpp.ChatService;

import java.util.List;

public class ContactAllFragment extends ContactListFragment {

    @Override
	protected List<OnlineContact> getMoreContacts() {
        // Gather XMPP contacts
        List<OnlineContact> rosterContacts = null;		
        ChatService.ChatServiceBinder chatService = iCallApp.getChatService();
        if (chatService != null) {
			ChatRoster roster = chatService.getChatRoster();			
			if (roster != null) {							
				rosterContacts = getContacts(roster);
			}
        }
		return rosterContacts;
    }
}
