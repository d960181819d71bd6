/*
 * Wraps one pjsua call, identified by the callID held in Call, and turns the app's call actions
 * into pjsua calls: hold, re-INVITE, bridge transmit levels, answer and hangup with SIP status
 * codes. A pjsua_call_info snapshot is cached in callInfo. getCallState, getDurationInSeconds and
 * updateInfo refresh it with call_get_info first, while getConferenceSlot, getRemoteNumber and
 * getRemoteContact read whatever the last refresh left. Action methods return the pjsua status
 * value unchanged.
 */
package com.milaren.android.comms.sip.pj;

import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.CallStatus;

import java.io.Serializable;

import org.pjsip.pjsua.SWIGTYPE_p_pjsua_msg_data;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pj_time_val;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_setting;

public class PjCall extends Call implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String logTag = "iCall.PjCall";

    /**
     * Transient, so a deserialized PjCall has it null; clear() also sets it to null.
     */
    private transient pjsua_call_info callInfo;

    /**
     * Takes a snapshot right away so remote info and the conference slot can be read before any
     * state callback.
     */
    public PjCall(int newID, Type type) {
        super(newID, type);
        callInfo = new pjsua_call_info();
        pjsua.call_get_info(newID, callInfo);
    }

    public void clear() {
        if (callInfo != null) {
            callInfo = null;
        }
    }

    @Override
    public void updateInfo() {
        pjsua.call_get_info(callID, callInfo);
    }

    @Override
    public CallStatus getCallState() {
        pjsua.call_get_info(callID, callInfo);
        return callInfo == null ? null : PjSipConverter.convertCallStatus(callInfo.getState());
    }

    @Override
    public int getConferenceSlot() {
        // Not refreshed, so the slot is the one from the last call_get_info.
        return callInfo.getConf_slot();
    }

    @Override
    public long getDurationInSeconds() {
        pjsua.call_get_info(callID, callInfo);
        pj_time_val pjTime = callInfo.getConnect_duration();
        // Only whole seconds are returned: the msec part of connect_duration is dropped, so 12.7 s
        // gives 12.
        return pjTime.getSec();
    }

    @Override
    public String getRemoteNumber() {
        String remoteNumber;
        // Extracts the user part of the remote URI, e.g. "<sip:1234@host>" gives "1234"; returns
        // null when "sip:" or an "@" after it is absent.
        remoteNumber = PjSipUtils.pjStrToString(callInfo.getRemote_info());
        int pos1 = remoteNumber.indexOf("sip:");
        int pos2 = remoteNumber.indexOf("@", pos1);
        if (pos1 >= 0 && pos2 >= 0) {
            remoteNumber = remoteNumber.substring(pos1+4, pos2);
        } else {
            remoteNumber = null;
        }
        return remoteNumber;
    }

    public String getRemoteContact() {
        return PjSipUtils.pjStrToString(callInfo.getRemote_contact());
    }

    public int hold() {
        SWIGTYPE_p_pjsua_msg_data msgData = null;
        // pjsua sends the hold offer itself; msgData is null, so no extra headers are attached.
        return pjsua.call_set_hold(callID, msgData);
    }

    public int unhold() {
        long options = pjsua.PJ_TRUE;
        SWIGTYPE_p_pjsua_msg_data msgData = null;
        // The re-INVITE renegotiates media so a held call resumes.
        return pjsua.call_reinvite(callID, options, msgData);
    }

    public int mute() {
        int slot = getConferenceSlot();
        // A transmit level of 0 silences what the bridge sends to this call's slot: the far end hears nothing.
        float level = 0;
        return pjsua.conf_adjust_tx_level(slot, level);
    }

    public int unmute() {
        int slot = getConferenceSlot();
        // outboundLevel comes from Call and is the transmit level restored after mute.
        float level = outboundLevel;
        return pjsua.conf_adjust_tx_level(slot, level);
    }

    public int answer() {
        // 200 OK answers the call.
        long statusCode = 200;
        pj_str_t reason = null;
        SWIGTYPE_p_pjsua_msg_data msgData = null;
        return pjsua.call_answer(callID, statusCode, reason, msgData);
    }

    public int ringing() {
        // 180 Ringing is provisional: call_answer2 alerts the caller but leaves the call
        // unanswered, offering one audio stream and no video.
        long statusCode = 180;
        pj_str_t reason = null;
        SWIGTYPE_p_pjsua_msg_data msgData = null;
        pjsua_call_setting cs = new pjsua_call_setting();
        pjsua.call_setting_default(cs);
        cs.setAud_cnt(1);
        cs.setVid_cnt(0);
        cs.setFlag(0);
        return pjsua.call_answer2(callID, cs, statusCode, reason, msgData);
    }

    public int busy() {
        // 486 Busy Here ends the incoming call; SipCallback uses it when another call is already
        // in progress.
        long statusCode = 486;
        pj_str_t reason = null;
        SWIGTYPE_p_pjsua_msg_data msgData = null;
        return pjsua.call_hangup(callID, statusCode, reason, msgData);
    }

    public int decline() {
        // 603 Decline rejects the call outright.
        long statusCode = 603;
        pj_str_t reason = null;
        SWIGTYPE_p_pjsua_msg_data msgData = null;
        return pjsua.call_hangup(callID, statusCode, reason, msgData);
    }

    public int hangup() {
        long statusCode = 200;
        pj_str_t reason = null;
        SWIGTYPE_p_pjsua_msg_data msgData = null;
        return pjsua.call_hangup(callID, statusCode, reason, msgData);
    }
}
