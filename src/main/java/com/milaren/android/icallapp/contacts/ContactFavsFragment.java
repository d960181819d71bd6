/*
 * Shows only starred address-book contacts. getContacts filters on STARRED = 1 and keeps the
 * column order the base class reads by position. The list is rebuilt in onResume instead of
 * onCreate, so stars changed elsewhere show up when the screen returns.
 */
package com.milaren.android.icallapp.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactFavsFragment extends ContactListFragment
{
	/**
	 * This no-op also makes roster-change callbacks from the base listener do nothing on this
	 * screen.
	 */
	@Override
	protected void populateContactList()
	{
		// Do nothing, onResume will populate for us
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		super.populateContactList();
	}

    @Override
    protected Cursor getContacts()
    {
        // Gather Address Book Contacts
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[] { 
        	ContactsContract.Contacts._ID, 
        	ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.STARRED			// favorite
        };
		String selection = ContactsContract.Contacts.STARRED + " = 1";
        String selectionArgs[] = null;
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        return getActivity().managedQuery(uri, projection, selection, selectionArgs, sortOrder);
	}
}
