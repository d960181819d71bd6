package com.milaren.android.comms.sip;

/**
 * SIP call states, roughly in the order a call moves through them.
 */
public enum CallStatus {
	UNSET,			// Not set
	CALLING,		// An outgoing call is in progress
	INCOMING,		// An incoming call is ringing
	EARLY,			// An early response received
	CONNECTING,		// A response received, call is connecting
	CONFIRMED,		// Call has been confirmed
	DISCONNECTED;	// Call ended
}
