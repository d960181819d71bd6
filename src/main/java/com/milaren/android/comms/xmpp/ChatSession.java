/*
 * Serializable record of one conversation: the other party's name, its list of ChatEntry lines and
 * the live Smack Chat. The Chat is transient, so it comes back null after deserialization and must
 * be set again with setChat.
 */
package com.milaren.android.comms.xmpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Chat;

public class ChatSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imName;
    private List<ChatEntry> chatEntries = new ArrayList<ChatEntry>();
    private transient Chat chat;

    public ChatSession() {
    }

    public ChatSession(String imName) {
		this.imName = imName;
	}

    public String getChatName() {
		return imName;
	}

	public void setChatName(String name) {
		this.imName = name;
	}

	/**
	 * Returns the list itself, not a copy, so callers add entries to the session through it.
	 */
	public List<ChatEntry> getChatEntries() {
		return chatEntries;
	}

	public Chat getChat() {
		return chat;
	}

	public void setChat(Chat chat) {
		this.chat = chat;
	}

    @Override
	public String toString() {
    	String str = "ChatSession[imName=" + imName + ", chatEntries:\n";
    	for(ChatEntry chatEntry : chatEntries) {
    		str += "    " + chatEntry.getTime() + " (" + chatEntry.getName() + ") " + chatEntry.getText() + "\n";
    	}
    	str += "    ]\n";
		return str;
	}

}
