package com.milaren.android.icallapp.billing;

/**
 * Constants of the Android Market in-app billing protocol (version 2).
 */
public class Consts {
    // The response codes, in the order of their protocol values.
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * Maps a protocol value by position, so the order of the constants must not change. For
         * example, 1 gives RESULT_USER_CANCELED, and -1 or 7 give RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            final ResponseCode[] values = values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
