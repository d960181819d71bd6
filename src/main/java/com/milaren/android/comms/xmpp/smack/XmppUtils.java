package com.milaren.android.comms.xmpp.smack;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Smack set-up and XMPP address helpers.
 */
public class XmppUtils {

	/**
	 * Registers the parser for the iccaps capability element, so presences carry a
	 * PresenceCapExtension. The vCard provider comes from Smackx's META-INF/smack.providers.
	 */
	public static void configure(ProviderManager pm) {
		// Element name and namespace must match what presences carry, or the capability element is
		// not parsed into PresenceCapExtension.
		pm.addExtensionProvider("iccaps", "icall:caps", new PresenceCapExtension.Provider());
	}

	/**
	 * "bob@host/phone" gives "bob@host"; a name without a resource is returned as it is.
	 */
	public static String stripResourceFromString(String chatName) {
		return StringUtils.parseBareAddress(chatName);
	}

	/**
	 * Full address, e.g. "bob", "host", "phone" gives "bob@host/phone".
	 */
	public static String getChatName(String user, String domain, String resource) {
		// Nothing is checked or escaped: a null part becomes the text "null", and an empty
		// resource leaves a trailing slash.
		return user + "@" + domain + "/" + resource;
	}
}
