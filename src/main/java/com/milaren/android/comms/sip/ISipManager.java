/*
 * Defines the SIP operations a backend supplies: setup with the SipService, account registration,
 * and placing and controlling calls, where makeCall reports failure through SipException.
 */
package com.milaren.android.comms.sip;

public interface ISipManager {
	void initialize(SipService sipService);
	void denitialize();

	void register(String username, String domain, String password);
	void unregister();

	Call makeCall(String phoneNumber) throws SipException;
	void dialDigits(Call sipCall, String digits);
	void answerCall(Call call);
	void endCall(Call call);
	void declineCall(Call call);
	void holdCall(Call call, boolean holdState);
	void muteCall(Call call, boolean muteState);
	void speakerCall(Call call, boolean speakerState);
}
