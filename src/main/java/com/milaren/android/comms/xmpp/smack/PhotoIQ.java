/*
 * GET IQ request addressed to the given chat name that carries no child element.
 */
package com.milaren.android.comms.xmpp.smack;

import org.jivesoftware.smack.packet.IQ;

public class PhotoIQ extends IQ {
	
	public PhotoIQ(String chatName) {
        setType(IQ.Type.GET);
        setTo(chatName);
	}

    public String getChildElementXML() {
        return null;
    }

}
