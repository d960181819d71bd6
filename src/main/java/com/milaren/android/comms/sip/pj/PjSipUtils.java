package com.milaren.android.comms.sip.pj;

import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;

/**
 * Converts between Java strings and pjsua's pj_str_t.
 */
public class PjSipUtils {

    public static String pjStrToString(pj_str_t pjStr) {
        // A missing string reads as empty, so callers can search it without a null check.
        return (pjStr == null || pjStr.getPtr() == null) ? "" : pjStr.getPtr();
    }

    /**
     * The conversion is left entirely to pjsua; unlike pjStrToString, no null check is made here.
     */
    public static pj_str_t stringToPjStr(String str) {
        return pjsua.pj_str_copy(str);
    }
}
