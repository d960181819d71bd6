/*
 * Builds the app's chat model from Smack objects. convertPresence copies one presence field by
 * field. convertUser and convertGroup call each other to follow user-group links. Each first
 * checks the roster's maps and registers what it creates before recursing, so every user and group
 * is built once and shared. convertRoster drives both over a whole Smack roster and attaches each
 * user's current presence.
 */
package com.milaren.android.comms.xmpp.smack;

import com.milaren.android.comms.xmpp.ChatGroup;
import com.milaren.android.comms.xmpp.ChatPresence;
import com.milaren.android.comms.xmpp.ChatRoster;
import com.milaren.android.comms.xmpp.ChatUser;
import com.milaren.android.utils.Log;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Presence;

public class SmackConverter {
	
	private static final String logTag = "iCall.SmackConverter";

	/**
	 * Convert Smack presence to iCall presence.
	 * 
	 * @param smackPresence
	 * @return converted presence
	 */
	public static ChatPresence convertPresence(Presence smackPresence) {
		ChatPresence chatPresence = new ChatPresence();
		chatPresence.setFromName(smackPresence.getFrom());
		chatPresence.setToName(smackPresence.getTo());
		// Type and mode are stored as their string forms and left unset when Smack gives null.
		if(smackPresence.getType() != null) {
			chatPresence.setType(smackPresence.getType().toString());
		}
		chatPresence.setStatus(smackPresence.getStatus());
		if(smackPresence.getMode() != null) {
			chatPresence.setMode(smackPresence.getMode().toString());
		}
		chatPresence.setPriority(smackPresence.getPriority());
		chatPresence.setAvailable(smackPresence.isAvailable());
		chatPresence.setAway(smackPresence.isAway());
		return chatPresence;
	}

	/**
	 * Convert Smack group to iCall group.
	 * 
	 * @param smackGroup
	 * @param chatRoster 
	 * @return converted group
	 */
	public static ChatGroup convertGroup(RosterGroup smackGroup, ChatRoster chatRoster) {
		// With no roster passed in, a fresh one is created and handed to the nested calls, so the
		// recursion still ends; that roster is not returned to the caller.
		if(chatRoster == null) {
			chatRoster = new ChatRoster(); // the registrations below end the group-user recursion
		}
		if(chatRoster != null) {
			ChatGroup chatGroup = chatRoster.getChatGroups().get(smackGroup.getName());
			if(chatGroup != null) { 
				return chatGroup; // group already exists
			}
		}
		ChatGroup chatGroup = new ChatGroup(smackGroup.getName());
		if(chatRoster != null) {
			chatRoster.getChatGroups().put(chatGroup.getName(), chatGroup);
			if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, 
					"convertGroup: chatGroup added: "	+ chatGroup);
		}

		// Each entry's user is added to this new group; a group returned early from the map above
		// is not filled a second time.
		Collection<RosterEntry> rosterEntries = smackGroup.getEntries();
		for(RosterEntry rosterEntry : rosterEntries) {
			ChatUser chatUser = convertUser(rosterEntry, chatRoster);
			chatGroup.getChatUsers().add(chatUser);
		}
		return chatGroup;
	}

	/**
	 * Convert Smack user to iCall user.
	 * 
	 * @param smackUser
	 * @param chatRoster 
	 * @return converted user
	 */
	public static ChatUser convertUser(RosterEntry smackUser, ChatRoster chatRoster) {
		if(chatRoster == null) {
			chatRoster = new ChatRoster(); // as in convertGroup
		}
		if(chatRoster != null) {
			ChatUser chatUser = chatRoster.getChatUsers().get(smackUser.getUser());
			if(chatUser != null) { 
				return chatUser; // user already exists
			}
		}

		// The display name may be null, in which case ChatUser shows its chat name instead.
		ChatUser chatUser = new ChatUser(smackUser.getUser());
		chatUser.setDisplayName(smackUser.getName());
		if(smackUser.getStatus() != null) {
			chatUser.setStatus(smackUser.getStatus().toString());
		}
		if(smackUser.getType() != null) {
			chatUser.setType(smackUser.getType().toString());
		}

		if(chatRoster != null) {
			// Registered before groups are converted, for the same reason as in convertGroup.
			chatRoster.getChatUsers().put(chatUser.getChatName(), chatUser);
			if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, 
					"convertUser: chatUser added: "	+ chatUser);
		}

    	Collection<RosterGroup> smackGroups = smackUser.getGroups();
    	for(RosterGroup smackGroup : smackGroups) {
    		ChatGroup chatGroup = convertGroup(smackGroup, chatRoster);
    		chatUser.getChatGroups().add(chatGroup);
    	}
		return chatUser;
	}

	/**
	 * Convert Smack roster to iCall roster.
	 * 
	 * @param smackRoster
	 * @return converted roster
	 */
	public static ChatRoster convertRoster(Roster smackRoster) {
    	ChatRoster chatRoster = new ChatRoster(smackRoster);
    	Collection<RosterEntry> rosterEntries = smackRoster.getEntries();
    	// Example: users A and B both in group G. convertUser(A) registers A and converts G;
    	// convertGroup(G) registers G, finds A already there and converts B, whose own
    	// convertGroup(G) returns the registered G. When the loop reaches B it gets the same
    	// object back, so the put only rewrites an existing key.
    	for(RosterEntry rosterEntry : rosterEntries) {
    		ChatUser chatUser = convertUser(rosterEntry, chatRoster);
    		chatRoster.getChatUsers().put(chatUser.getChatName(), chatUser);
    		// Presences that came with the roster, before any roster listener was added.
    		chatUser.setPresence(chatRoster.getPresence(chatUser.getChatName()));
			if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, 
					"convertRoster: chatUser added: " + chatUser);
    	}
    	Collection<RosterGroup> rosterGroups = smackRoster.getGroups();
    	for(RosterGroup rosterGroup : rosterGroups) {
    		// A group already reached through some user's group list comes back from the map
    		// unchanged, and the put rewrites the same key.
    		ChatGroup chatGroup = convertGroup(rosterGroup, chatRoster);
    		chatRoster.getChatGroups().put(chatGroup.getName(), chatGroup);
			if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, 
					"convertRoster: chatGroup added: " + chatGroup);
    	}
    	return chatRoster;
	}
}
