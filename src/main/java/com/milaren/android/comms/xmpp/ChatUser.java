/*
 * Holds one roster contact keyed by chat name, with its display name, status, type, groups, latest
 * presence and avatar data; users sort by their display text.
 */
package com.milaren.android.comms.xmpp;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ChatUser implements Comparable<ChatUser> {
	
    private String displayName;
    private String type;
    private String status;
    private String chatName;
    private List<ChatGroup> chatGroups = new ArrayList<ChatGroup>();
    private ChatPresence presence;
    private Bitmap avatarPhoto;
    private String photoHash;

    public ChatUser(String chatName) {
    	this.chatName = chatName;
    }

    public String getChatName() {
		return chatName;
	}

	public void setChatName(String name) {
		this.chatName = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the list that addChatGroup appends to; setChatGroups replaces it, and after a null
	 * list is set addChatGroup throws NullPointerException.
	 */
	public List<ChatGroup> getChatGroups() {
		return chatGroups;
	}

	public void setChatGroups(List<ChatGroup> chatGroups) {
		this.chatGroups = chatGroups;
	}

	public void addChatGroup(ChatGroup chatGroup) {
		this.chatGroups.add(chatGroup);
	}

	public ChatPresence getPresence() {
		return presence;
	}

	public void setPresence(ChatPresence presence) {
		this.presence = presence;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPhotoHash() {
		return photoHash;
	}

	public void setPhotoHash(String photoHash) {
		this.photoHash = photoHash;
	}

	public Bitmap getAvatarPhoto() {
		return avatarPhoto;
	}

	public void setAvatarPhoto(Bitmap avatarPhoto) {
		this.avatarPhoto = avatarPhoto;
	}

	@Override
	public String toString() {
		// Falls back to chatName when no display name is set.
		return displayName == null ? chatName : displayName;
	}

	/**
	 * Orders users by their toString text, case-sensitively: a user with no display name and
	 * chatName "bob@host" sorts as "bob@host", before one shown as "carol" but after one shown as
	 * "Zed", since uppercase letters sort before lowercase.
	 */
	public int compareTo(ChatUser another) {
		return this.toString().compareTo(another.toString());
	}
}
