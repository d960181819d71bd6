/*
 * Represents the icall:caps iccaps presence extension as two flags and writes it back as XML; the
 * nested Provider builds one from an incoming element.
 */
package com.milaren.android.comms.xmpp.smack;

import com.milaren.android.utils.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PresenceCapExtension implements PacketExtension {

	private static final String logTag = "iCall.PresenceCapExtension";

    private static final String NAME_SPACE = "icall:caps";
    private static final String ELEMENT_NAME = "iccaps";

    private boolean videoCapable;
    private boolean audioCapable;

	public PresenceCapExtension(boolean videoCapable, boolean audioCapable) {
		this.videoCapable = videoCapable;
		this.audioCapable = audioCapable;
	}

    @Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;
	}

	public boolean isVideoCapable() {
		return videoCapable;
	}

	public boolean isAudioCapable() {
		return audioCapable;
	}

	@Override
	public String toXML() {
		// Uses the same caps format as PresenceCap.toXML: both flags give caps="video audio", and
		// neither gives caps="".
		StringBuilder buf = new StringBuilder();
		buf.append("<" + getElementName());
		buf.append(" xmlns=\"" + getNamespace() + "\" caps=\"");
		if(videoCapable) {
			buf.append("video");
		}
		if(audioCapable) {
			if(videoCapable) {
				buf.append(" ");
			}
			buf.append("audio");
		}
		buf.append("\"/>");
		return buf.toString();
	}

	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// Both flags default to true, so an iccaps element with no attributes reads as fully
			// capable.
			boolean videoCapable = true;
			boolean audioCapable = true;

			try {
				int attrCount = parser.getAttributeCount();
				if(attrCount > 0) {
					// If attributes exist but none is caps, getAttributeValue gives null and
					// contains throws; the catch then keeps the true defaults. Otherwise
					// caps="audio" yields audio only.
					String caps = parser.getAttributeValue("", "caps");
					if(Log.isLoggable(logTag, Log.INFO)) Log.i(logTag, "parseExtension: caps = " + caps);
					audioCapable = caps.contains("audio");
					videoCapable = caps.contains("video");
				}
			} catch (Exception e) {
				// keep the defaults
			}

			return new PresenceCapExtension(videoCapable, audioCapable);
		}
	}
}
