/*
 * Keeps a local view of the XMPP contact list: users and groups in maps keyed by name, held beside
 * the Smack Roster that talks to the server. Adding and removing a user first calls the Smack
 * roster and then updates the maps whatever the server call did. Presence updates only touch users
 * already in the map. The mutating methods synchronize on the instance, while the getters hand out
 * the live maps.
 */
package com.milaren.android.comms.xmpp;

import com.milaren.android.comms.xmpp.smack.SmackConverter;
import com.milaren.android.comms.xmpp.smack.XmppUtils;
import com.milaren.android.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class ChatRoster {
	private final String logTag = "iCall.ChatRoster";
	private Roster smackRoster;
	private Map<String, ChatUser> chatUsers;
	private Map<String, ChatGroup> chatGroups;

	/**
	 * Starts with empty maps and no Smack roster; getPresence, addChatUser and removeChatUser all
	 * use smackRoster.
	 */
	public ChatRoster() {
		this.chatUsers = new HashMap<String, ChatUser>();
		this.chatGroups = new HashMap<String, ChatGroup>();
	}

	public ChatRoster(Roster smackRoster) {
		this.chatUsers = new HashMap<String, ChatUser>();
		this.chatGroups = new HashMap<String, ChatGroup>();
		this.smackRoster = smackRoster;
	}

	/**
	 * Asks the Smack roster for the current presence and converts it; the local maps are neither
	 * read nor changed.
	 */
	public ChatPresence getPresence(String chatName) {
		Presence smackPresence = smackRoster.getPresence(chatName);
		return SmackConverter.convertPresence(smackPresence);
	}

	public synchronized boolean updatePresence(ChatPresence chatPresence) {
		boolean result = false;

		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "updatePresence: chatPresence: " + chatPresence);
		}

		String chatName = chatPresence.getFromName();
		if (chatName == null) {
			if (Log.isLoggable(logTag, Log.DEBUG)) {
				Log.d(logTag, "updatePresence: could not find roster user: " + chatName);
			}
		} else {
			// Stripping the resource gives the key used in chatUsers. The method returns true only
			// when that user exists.
			chatName = XmppUtils.stripResourceFromString(chatName);
			ChatUser chatUser = chatUsers.get(chatName);
			if (chatUser != null) {
				chatUser.setPresence(chatPresence);
				if (chatPresence.getPhotoHash() != null) {
					chatUser.setPhotoHash(chatPresence.getPhotoHash());
				}
				if (chatPresence.getAvatarPhoto() != null) {
					chatUser.setAvatarPhoto(chatPresence.getAvatarPhoto());
				}
				result = true;
			} else {
				if (Log.isLoggable(logTag, Log.DEBUG)) {
					Log.d(logTag, "updatePresence: could not find roster user: " + chatName);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the live map, not a copy; changes made through it bypass the synchronized methods.
	 */
	public Map<String, ChatUser> getChatUsers() {
		return chatUsers;
	}

	public void setChatUsers(Map<String, ChatUser> chatUsers) {
		this.chatUsers = chatUsers;
	}

	public Map<String, ChatGroup> getChatGroups() {
		return chatGroups;
	}

	public void setChatGroups(Map<String, ChatGroup> chatGroups) {
		this.chatGroups = chatGroups;
	}

	/**
	 * An existing server entry only causes a warning: createEntry still runs, and the local user
	 * is replaced by a new ChatUser in this one group. A failed createEntry is logged and the user
	 * is still added locally. Groups are created on first use and shared by name.
	 */
	public synchronized ChatUser addChatUser(String chatName, String displayName, String groupName) {
		
		RosterEntry smackRosterEntry = smackRoster.getEntry(chatName);
		if (smackRosterEntry != null) {
			Log.w(logTag, "addChatUser: chatName already in roster: " + chatName);
		}
		try {
			smackRoster.createEntry(chatName, displayName, new String[] {groupName});
		} catch (XMPPException e) {
			Log.e(logTag, "ChatRoster.addChatUser - XMPPException", e);
		}
		
		ChatUser chatUser = new ChatUser(chatName);
		chatUser.setDisplayName(displayName);
		ChatGroup chatGroup = chatGroups.get(groupName);
		if (chatGroup == null) {
			chatGroup = new ChatGroup(groupName);
			chatGroups.put(groupName, chatGroup);
		}
		chatUser.addChatGroup(chatGroup);
		chatUsers.put(chatName, chatUser);
		return chatUser;
	}

	/**
	 * The local user is removed even when no server entry exists or the server removal fails.
	 */
	public synchronized void removeChatUser(String chatName) {
		RosterEntry smackRosterEntry = smackRoster.getEntry(chatName);
		if (smackRosterEntry == null) {
			Log.w(logTag, "removeChatUser: could not find chatName: " + chatName);
		} else {
			try {
				smackRoster.removeEntry(smackRosterEntry);
			} catch (XMPPException e) {
				Log.e(logTag, "ChatRoster.removeChatUser - XMPPException", e);
			}
		}
		chatUsers.remove(chatName);
	}

}
