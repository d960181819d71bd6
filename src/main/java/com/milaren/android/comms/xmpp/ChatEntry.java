/*
 * Serializable chat message record holding sender name, text and date, plus a display time string
 * formatted once when the entry is built.
 */
package com.milaren.android.comms.xmpp;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Date;

public class ChatEntry
		implements
			Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String text;
	private String time;
	private Date date;

	public ChatEntry(String name, String text, Date date) {
		this.name = name;
		this.text = text;
		this.date = date;
		// Stored rather than derived on demand, so it is serialized with the entry, and entries
		// read back keep the text formatted when they were created.
		this.time = DateFormat.format("MMM dd, h:mmaa", date).toString();
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String getTime() {
		return time;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "ChatEntry [time=" + time + ", name=" + name + ", text=" + text + "]";
	}

}
