/*
 * Implements ISipManager on top of pjsua. initialize loads the native pjsipjni library, fetches
 * Android's AudioManager, and builds and initializes a SuaAdapter. The call and registration
 * methods then forward to that adapter. initialize must come first, since suaAdapter and
 * audioManager stay null until it runs. initialize, register, unregister and denitialize log
 * SipException and carry on, while makeCall lets it reach the caller.
 */
package com.milaren.android.comms.sip.pj;

import android.content.Context;
import android.media.AudioManager;

import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.ISipManager;
import com.milaren.android.comms.sip.SipException;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.utils.Log;

public class PjSipManager implements ISipManager {

    private static final String logTag = "PjSipManager";

    private static final String STACK_NAME = "pjsipjni";

    private boolean sipStackLibLoaded = false;

    private AudioManager audioManager;

    private SuaAdapter suaAdapter;

    public PjSipManager() {
    }

    @Override
    public void initialize(SipService ctx) {
        if (!sipStackLibLoaded) {
            try {
                // A load failure is only logged, and the setup below still runs.
                System.loadLibrary(STACK_NAME);
                Log.i(logTag, "-------------- Library "+STACK_NAME+" loaded --------------");
            } catch (UnsatisfiedLinkError ex) {
                Log.e(logTag, "initialize Exception: ", ex);
            }
        }

        try {
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            suaAdapter = new SuaAdapter(ctx);
            // The adapter gets the same AudioManager that speakerCall later uses.
            suaAdapter.initialize(audioManager);
        } catch (SipException e) {
            Log.e(logTag, "PjSipManager.initialize - SipException", e);
        }
    }

    @Override
    public void register(String username, String domain, String password) {
        try {
            // The adapter takes the password before the domain, unlike this method's own parameter
            // order.
            suaAdapter.register(username, password, domain);
            Log.i(logTag, "...............SUA registered.............");
        } catch (SipException e) {
            Log.e(logTag, "PjSipManager.register - SipException", e);
        }
    }

    @Override
    public Call makeCall(String number) throws SipException {
        // SipException from the adapter propagates to the caller.
        return suaAdapter.callNumber(number);
    }

    @Override
    public void dialDigits(Call call, String digits) {
        suaAdapter.dialDigits(call, digits);
    }

    @Override
    public void holdCall(Call call, boolean turnHoldOn) {
        suaAdapter.holdCall(call, turnHoldOn);
    }

    @Override
    public void speakerCall(Call call, boolean turnSpeakerOn) {
        // Speaker routing is switched on the system AudioManager, not through pjsua, so it applies
        // device-wide rather than to the given call.
        audioManager.setSpeakerphoneOn(turnSpeakerOn);
    }

    @Override
    public void muteCall(Call call, boolean turnMuteOn) {
        suaAdapter.muteCall(call, turnMuteOn);
    }

    @Override
    public void endCall(Call call) {
        suaAdapter.endCall(call);
    }

    @Override
    public void answerCall(Call call) {
        suaAdapter.answerCall(call);
    }

    @Override
    public void declineCall(Call call) {
        suaAdapter.declineCall(call);
    }

    @Override
    public void unregister() {
        try {
            suaAdapter.unregister();
        } catch (SipException e) {
            Log.e(logTag, "PjSipManager.unregister - SipException", e);
        }
    }

    @Override
    public void denitialize() {
        try {
            // Errors while shutting down the stack are logged, not rethrown.
            suaAdapter.denitialize();
        } catch (SipException e) {
            Log.e(logTag, "PjSipManager.denitialize - SipException", e);
        }
    }
}
