/*
 * Maps each app sound to its raw resource id, which Alert passes to MediaPlayer.create to play the
 * clip.
 */
package com.milaren.android.common.alerts;

import com.milaren.android.R;

public enum SoundType {
	SOUND_SUCCESS   (R.raw.sound_simple_success_act),
	SOUND_FAILURE   (R.raw.sound_simple_error_act),
	SOUND_CHAT_IN   (R.raw.sound_simple_message_received),
	SOUND_CHAT_OUT  (R.raw.sound_simple_message_sent);

	private int resourceId;

	private SoundType(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceID() {
		return resourceId;
	}
}
