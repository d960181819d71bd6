package com.milaren.android.comms.xmpp;

import java.util.ArrayList;
import java.util.List;

/**
 * Named roster group holding its users.
 */
public class ChatGroup {

	private String name;
	/**
	 * Starts empty and is never replaced, so the list handed out by getChatUsers stays current.
	 */
	private List<ChatUser> chatUsers = new ArrayList<ChatUser>();

	public ChatGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live list; callers add users straight into it.
	 */
	public List<ChatUser> getChatUsers() {
		return chatUsers;
	}
}
