/*
 * Maps a pjsip invite-session state to the app's CallStatus, one case per state, and any state not
 * listed keeps the default UNSET. PjCall.getCallState passes each fresh snapshot through it.
 */
package com.milaren.android.comms.sip.pj;

import com.milaren.android.comms.sip.CallStatus;

import org.pjsip.pjsua.pjsip_inv_state;

public class PjSipConverter {
    public static CallStatus convertCallStatus(pjsip_inv_state pjsipState) {
        CallStatus callStatus = CallStatus.UNSET;
        // A null argument throws NullPointerException here, as with any switch on an enum.
        switch (pjsipState) {
        case PJSIP_INV_STATE_CALLING:
            callStatus = CallStatus.CALLING;
            break;
        case PJSIP_INV_STATE_INCOMING:
            callStatus = CallStatus.INCOMING;
            break;
        case PJSIP_INV_STATE_EARLY:
            callStatus = CallStatus.EARLY;
            break;
        case PJSIP_INV_STATE_CONNECTING:
            callStatus = CallStatus.CONNECTING;
            break;
        case PJSIP_INV_STATE_CONFIRMED:
            callStatus = CallStatus.CONFIRMED;
            break;
        case PJSIP_INV_STATE_DISCONNECTED:
            callStatus = CallStatus.DISCONNECTED;
            break;
        }
        return callStatus;
    }
}
