/*
 * Receives pjsua's native events and turns them into SipService updates. on_incoming_call wraps
 * each new call in a PjCall and replies 486 if the user is already on a SIP or cellular call;
 * otherwise it registers the call, sends 180 and reports its status. on_call_state reports each
 * state change, and on DISCONNECTED it first stamps the end time and tears down audio.
 * on_call_media_state wires active media to the sound device, and on_setup_audio defers to
 * SipService. on_call_tsx_state, on_teardown_audio and on_reg_state only log.
 */
package com.milaren.android.comms.sip.pj;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.CallStatus;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.utils.Log;

import java.util.Date;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_transaction;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;

public class SipCallback extends Callback {
    private static final String logTag = "iCall.SipCallback";

    /**
     * Holds the calls; every callback looks a call up here by its pjsua callID.
     */
    private SipService sipService;

    public SipCallback(SipService sipService, AudioManager audioManager) {
        this.sipService = sipService;
    }

    @Override
    public void on_call_tsx_state(int callID, SWIGTYPE_p_pjsip_transaction tsx,
            pjsip_event event) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "----------------  on_call_tsx_state: event: " + event.getType());
        }
        Call call = sipService.getCall(callID);
        if (call != null) {
            // The state is read only to log it; nothing is forwarded.
            CallStatus status = call.getCallState();
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "----------------  on_call_tsx_state: call state: " + status);
            }
        }

    }

    @Override
    public void on_call_state(int callID, pjsip_event event) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, callID+" ----------------  on_call_state: event type: "+(event==null ? null : event.getType()));
        }
        Call call = sipService.getCall(callID);
        if (call != null) {
            CallStatus status = call.getCallState();
            // A null status is logged and not forwarded, so listeners never receive null.
            if (status == null) {
                Log.w(logTag, "call status is null, event type: "+(event!=null ? event.getType() : null));
            } else {
                if (Log.isLoggable(logTag, Log.DEBUG)) {
                    Log.d(logTag, "----------------  on_call_state: call state: " + status);
                }
                // The end time and audio teardown happen before listeners hear of the disconnect.
                if (status == CallStatus.DISCONNECTED) {
                    call.setEndCallTime(new Date());
                    sipService.teardownAudioAfterCall();
                }
                sipService.callStatusHasChanged(call, status);
            }
        }
    }

    @Override
    public void on_incoming_call(int acc_id, int callID, SWIGTYPE_p_pjsip_rx_data rdata) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "----------------  on_incoming_call: callID: " + callID);
        }
        TelephonyManager telephonyManager = (TelephonyManager) sipService.getSystemService(Context.TELEPHONY_SERVICE);
        int androidPhoneState = telephonyManager.getCallState();
        // Built before the busy check so that busy() has a pjsua call ID to hang up.
        PjCall call = new PjCall(callID, Call.Type.INBOUND);
        if (sipService.isOnCall() || androidPhoneState == TelephonyManager.CALL_STATE_OFFHOOK
                || androidPhoneState == TelephonyManager.CALL_STATE_RINGING) {
            // another call is in progress. reply busy and don't add the call to the call list
            call.busy();
        } else {
            // getRemoteNumber returns null when the remote URI has no sip: user part.
            call.setPhoneNumber(call.getRemoteNumber());
            sipService.addCall(call);
            CallStatus status = call.getCallState();
            if (Log.isLoggable(logTag, Log.DEBUG)) {
                Log.d(logTag, "on_incoming_call: call state: " + status);
            }
            // Falls back to INCOMING if the snapshot gives no status.
            if (status == null)
                status = CallStatus.INCOMING;
            // Refreshes the cached snapshot, then sends 180 Ringing before listeners are told of
            // the call.
            call.updateInfo();
            call.ringing();
            sipService.callStatusHasChanged(call, status);
        }
    }

    @Override
    public void on_call_media_state(int callID) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "----------------  on_call_media_state: callID: " + callID);
        }
        // A fresh info object is read here instead of a PjCall, so this works even for calls
        // SipService does not track.
        pjsua_call_info info = new pjsua_call_info();
        pjsua.call_get_info(callID, info);

        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "---------------- on_call_media_state: media status: " + info.getMedia_status());
        }

        // connect the call to the sound device in both directions
        if (info.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
            // Slot 0 is the sound device, and conf_connect takes source then sink: the first call
            // routes the call to the speaker, the second the microphone to the call. Other media
            // states leave the bridge unchanged.
            pjsua.conf_connect(info.getConf_slot(), 0);
            pjsua.conf_connect(0, info.getConf_slot());
        }
    }

    @Override
    public int on_setup_audio(int clockRate) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "----------------  on_setup_audio: clockRate: "+clockRate);
        }
        // The value SipService returns is handed back to the native stack as this callback's
        // result.
        return sipService.setupAudioForCall(clockRate);
    }

    @Override
    public void on_teardown_audio() {
        // Only logs; audio is torn down from on_call_state when a call disconnects.
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "----------------  on_teardown_audio:");
        }
    }

    @Override
    public void on_reg_state(int accountID) {
        // Registration changes are only logged; nothing is forwarded to SipService.
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, "----------------  on_reg_state: accountID = "+accountID);
        }
    }
}
