/*
 * Mutable holder for one presence update: type, mode, status text, priority, availability flags,
 * audio and video capability, the sender and receiver names, and the avatar hash and image.
 * ChatRoster reads the sender name, hash and image when it applies an update to a user. Unset
 * fields keep Java defaults (null, 0, false). Unlike ChatEntry, it does not implement
 * Serializable.
 */
package com.milaren.android.comms.xmpp;

import android.graphics.Bitmap;

public class ChatPresence {

	private String type;
	private String status;
	private int priority;
	private String mode;
	private boolean away;
	private boolean available;
	/**
	 * May carry a resource part; ChatRoster.updatePresence strips it before looking up the user
	 * and treats null as an unknown user.
	 */
	private String fromName;
	private String toName;
	private boolean videoCapable;
	private boolean audioCapable;
	/**
	 * ChatRoster copies this and avatarPhoto to the user only when they are non-null, so a null
	 * here keeps the user's earlier photo.
	 */
	private String photoHash;
	private Bitmap avatarPhoto;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isAway() {
		return away;
	}

	public void setAway(boolean away) {
		this.away = away;
	}
	
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean avaiable) {
		this.available = avaiable;
	}
	

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}
	
	public boolean isVideoCapable() {
		return videoCapable;
	}

	public void setVideoCapable(boolean videoCapable) {
		this.videoCapable = videoCapable;
	}

	public boolean isAudioCapable() {
		return audioCapable;
	}

	public void setAudioCapable(boolean audioCapable) {
		this.audioCapable = audioCapable;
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
		// Leaves out fromName, toName and the bitmap.
		return "ChatPresence[type=" + type + ", mode=" + mode + ", status=" + status + ", priority=" + priority 
				+ ", away=" + away + ", available=" + available 
				+ ", videoCapable=" + videoCapable + ", audioCapable=" + audioCapable 
				+ ", photoHash=" + photoHash + "]";
	}

}
