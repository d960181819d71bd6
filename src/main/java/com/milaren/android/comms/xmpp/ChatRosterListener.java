/*
 * Receives Smack roster callbacks and turns them into app-side updates. Entry additions, deletions
 * and updates only tell the ChatService that the roster changed. A presence change is read for its
 * icall:caps audio/video flags and its vcard-temp:x:update photo hash, and then converted to a
 * ChatPresence. That presence goes to one static single-thread executor, which fetches the avatar,
 * stores the presence in the service's current ChatRoster and notifies the service. The executor
 * is shared by every instance, so presence work from all listeners runs one task at a time, in the
 * order presenceChanged was called, off the calling thread.
 */
package com.milaren.android.comms.xmpp;

import android.graphics.Bitmap;

import com.milaren.android.comms.xmpp.smack.PresenceCapExtension;
import com.milaren.android.comms.xmpp.smack.SmackConverter;
import com.milaren.android.comms.xmpp.smack.XmppUtils;
import com.milaren.android.utils.Log;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class ChatRosterListener implements RosterListener {
	private static final String logTag = "iCall.ChatRosterListener";

	private ChatService service;
	ChatRoster chatRoster;
    AvatarManager avatarManager;
	/**
	 * Static, so all listeners share one worker thread and updates reach updatePresence in the
	 * same order as their presenceChanged calls.
	 */
	private static final Executor presenceExecutor = Executors.newSingleThreadExecutor();

	public ChatRosterListener(ChatService chatService, ChatRoster chatRoster) {
		service = chatService;
		this.chatRoster = chatRoster;
		avatarManager = AvatarManager.getInstance(chatService);
	}

	public void entriesAdded(Collection<String> entries) {
		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "entriesAdded: entries = " + entries);
		// Only the first entry is read, so the collection must hold at least one; the presence
		// fetched for it is used only in the debug log.
		String chatName = entries.iterator().next();
		ChatPresence chatPresence = chatRoster.getPresence(chatName);
		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "entriesAdded: smackPresence = " + chatPresence);
		service.rosterHasChanged();
	}

	public void entriesDeleted(Collection<String> entries) {
		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "entriesDeleted: entries = " + entries);
		service.rosterHasChanged();
	}

	public void entriesUpdated(Collection<String> entries) {
		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "entriesUpdated: entries = " + entries);

		// As in entriesAdded, one entry is required and its presence serves only the log.
		String chatName = entries.iterator().next();
		ChatPresence chatPresence = chatRoster.getPresence(chatName);
		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "entriesUpdated: smackPresence = " + chatPresence);
		service.rosterHasChanged();
	}

	public void presenceChanged(Presence smackPresence) {
		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: smackPresence = " + smackPresence);

		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: from = " +
				smackPresence.getFrom() + ", to " + smackPresence.getTo());

		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: type = " +
				smackPresence.getType() +	", mode = " + smackPresence.getMode() + ", status = " +
				smackPresence.getStatus());

		// Both flags stay false when the presence has no icall:caps extension or when that
		// extension was parsed into some other PacketExtension type.
		boolean videoCapable = false;
		boolean audioCapable = false;
		PacketExtension packExt = smackPresence.getExtension("icall:caps");
		if(packExt != null) {
			String extXml = packExt.toXML();
			if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: extXml: "	+ extXml);
			if(packExt instanceof PresenceCapExtension) {
				PresenceCapExtension capPackExt = (PresenceCapExtension)packExt;
				videoCapable = capPackExt.isVideoCapable();
				audioCapable = capPackExt.isAudioCapable();
				if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, 
						"presenceChanged: caps a/v: " + audioCapable + " / " + videoCapable);
			}
		}
		
		// Stays null unless a vcard-temp:x:update extension, parsed as a DefaultPacketExtension,
		// holds a photo value; a null hash skips the avatar lookup in the task below.
		String photoHash = null;
	    packExt = smackPresence.getExtension("vcard-temp:x:update");
	    if(packExt != null) {
			String extXml = packExt.toXML();
			if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: extXml: "	+ extXml);
			if(packExt instanceof DefaultPacketExtension) {
				DefaultPacketExtension defPackExt = (DefaultPacketExtension)packExt;
			    photoHash = defPackExt.getValue("photo");
				if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, 
						"presenceChanged: photoHash: " + photoHash);
			}
	    }

		ChatPresence chatPresence = SmackConverter.convertPresence(smackPresence);
		chatPresence.setAudioCapable(audioCapable);
		chatPresence.setVideoCapable(videoCapable);
		// The name and the hash are held in final locals because the anonymous Runnable below
		// reads them.
		final String chatName = XmppUtils.stripResourceFromString(smackPresence.getFrom());
		final String photoHashFixed = photoHash;
		// avatar lookup and roster update run on a separate thread, one presence at a time and in
		// the order they arrived
		presenceExecutor.execute(new Runnable() {
			public void run() {
				// If the avatar manager returns no bitmap, the hash is still recorded and the
				// photo stays unset.
				if(photoHashFixed != null) {
        		    chatPresence.setPhotoHash(photoHashFixed);
        		    Bitmap avatarPhoto = avatarManager.getAvatarPhoto(chatName, photoHashFixed);
        		    if(avatarPhoto != null) {
        		    	chatPresence.setAvatarPhoto(avatarPhoto);
        		    }
				}

				if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: chatPresence = "
						+ chatPresence);

				if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: from = " +
						chatPresence.getFromName() + ", to " + chatPresence.getToName());

				if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: type = " +
						chatPresence.getType() + ", mode = " + chatPresence.getMode() +
						", status = " + chatPresence.getStatus());

				if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: audio = " +
						chatPresence.isAudioCapable() + ", video " + chatPresence.isVideoCapable());

				// The roster is fetched from the service when the task runs rather than taken from
				// the chatRoster field, so the update lands in whichever roster the service holds
				// at that moment.
				ChatRoster chatRoster = service.getChatRoster();
				chatRoster.updatePresence(chatPresence);

				service.rosterHasChanged();
			}
		});

		if(Log.isLoggable(logTag, Log.DEBUG)) Log.d(logTag, "presenceChanged: exiting-------------------");
	}

}
