package com.ralnevan.android.shellappsdk.util;

/**
 * Records the steps of a billing flow, keyed by the order id, so that one purchase can be followed
 * through the log. The step names carry their number, for example "06-1:sendIABReceipt".
 */
public class BillingTracker {
    private static final String TAG = "BillingTracker";

    public static void track(String orderId, String step) {
        AppLog.info(TAG, "[" + orderId + "] " + step);
    }

    /**
     * detail is appended as given; null is written as "null".
     */
    public static void track(String orderId, String step, String detail) {
        AppLog.info(TAG, "[" + orderId + "] " + step + ": " + detail);
    }
}
