/*
 * Maps the two presence type strings to constants; equals(String) compares against the wire value,
 * and lookup returns null for anything else, such as "subscribe".
 */
package com.milaren.android.comms.xmpp;

public enum PresenceType {
    AVAILABLE("available"), UNAVAILABLE("unavailable");

    private String value;

    private PresenceType(String value) {
        this.value = value;
    }

    public boolean equals(String otherValue) {
        return value.equals(otherValue);
    }

    @Override
    public String toString() {
        return this.value;
    }

    public static PresenceType lookup(String presenceTypeStr) {
    	return AVAILABLE.equals(presenceTypeStr) ? AVAILABLE :
    		UNAVAILABLE.equals(presenceTypeStr) ? UNAVAILABLE : null;
    }
}
