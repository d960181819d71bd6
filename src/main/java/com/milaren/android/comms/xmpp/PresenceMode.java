/*
 * Maps the four XMPP presence show values to constants, and lookup turns a wire string back into a
 * constant.
 */
package com.milaren.android.comms.xmpp;

public enum PresenceMode {
    AWAY("away"), CHAT("chat"), DND("dnd"), XA("xa");

    private String value;

    private PresenceMode(String value) {
        this.value = value;
    }

    public boolean equals(String otherValue) {
        return value.equals(otherValue);
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Returns null for any other string, including null itself, e.g. "available".
     */
    public static PresenceMode lookup(String presenceModeStr) {
    	return AWAY.equals(presenceModeStr) ? AWAY : CHAT.equals(presenceModeStr) ? CHAT : 
			DND.equals(presenceModeStr) ? DND : XA.equals(presenceModeStr) ? XA : null;
    }
}
