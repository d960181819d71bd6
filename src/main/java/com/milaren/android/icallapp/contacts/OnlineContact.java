package com.milaren.android.icallapp.contacts;

import android.graphics.Bitmap;

import com.milaren.android.comms.xmpp.PresenceMode;
import com.milaren.android.comms.xmpp.PresenceType;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the contact lists: an address-book contact, a roster user or a fixed entry.
 * Ordering, equality and toString all use the name (display name, else user name), so a TreeSet
 * holds one row per name.
 */
public class OnlineContact implements Comparable<OnlineContact> {
	/**
	 * Stays 0 for roster users built with the second constructor.
	 */
	private long contactId;
	private String username;
	private String displayName;
	private PresenceType presenceType;
	private PresenceMode presenceMode;
	private List<String> phoneNumbers = new ArrayList<String>();
	private boolean favorite;
	private boolean inAddressBook;
	private boolean inRoster;
	private boolean audioCapable;
	private boolean videoCapable;
	private Bitmap avatarPhoto;

	/**
	 * For address-book contacts: presence stays null, so the row shows no presence.
	 */
	public OnlineContact(long contactId, String username, String displayName) {
		this.contactId = contactId;
		this.username = username;
		this.displayName = displayName;
	}

	/**
	 * For roster users: the display name stays null until set, so the name falls back to username.
	 */
	public OnlineContact(String username, PresenceType presenceType, PresenceMode presenceMode) {
		this.username = username;
		this.presenceType = presenceType;
		this.presenceMode = presenceMode;
	}

	public long getContactId() {
		return contactId;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public PresenceType getPresenceType() {
		return presenceType;
	}

	public PresenceMode getPresenceMode() {
		return presenceMode;
	}

	/**
	 * Returns the live list; callers add and clear numbers in place.
	 */
	public List<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isInAddressBook() {
		return inAddressBook;
	}

	public void setInAddressBook(boolean inAddressBook) {
		this.inAddressBook = inAddressBook;
	}

	public boolean isInRoster() {
		return inRoster;
	}

	public void setInRoster(boolean inRoster) {
		this.inRoster = inRoster;
	}

	public void setAudioCapable(boolean audioCapable) {
		this.audioCapable = audioCapable;
	}

	public void setVideoCapable(boolean videoCapable) {
		this.videoCapable = videoCapable;
	}

	public Bitmap getAvatarPhoto() {
		return avatarPhoto;
	}

	public void setAvatarPhoto(Bitmap avatarPhoto) {
		this.avatarPhoto = avatarPhoto;
	}

	/**
	 * Chat needs a roster user name.
	 */
	public boolean isChatable() {
		return inRoster && username != null;
	}

	/**
	 * Address-book numbers are read on click, so an address-book contact counts before they are.
	 */
	public boolean isPhonable() {
		return inAddressBook || !phoneNumbers.isEmpty();
	}

	@Override
	public String toString() {
		// For example, a null display name with username "bob@host" gives "bob@host"; if both are
		// null, the result is "", so all unnamed rows count as equal.
		String name = displayName == null ? username : displayName;
		return name == null ? "" : name;
	}

	/**
	 * Case-insensitive name order; names differing only in case are ordered by case, not merged.
	 */
	public int compareTo(OnlineContact another) {
		// For example, "ann" sorts before "Bob" because case is ignored first. "Ann" and "ann" tie
		// when case is ignored, so the case-sensitive order puts "Ann" first.
		int result = toString().compareToIgnoreCase(another.toString());
		return result != 0 ? result : toString().compareTo(another.toString());
	}

	@Override
	public boolean equals(Object obj) {
		// Matches compareTo and hashCode. Because setDisplayName changes the name, call it before
		// the contact goes into a set or map, never after.
		return obj instanceof OnlineContact && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
