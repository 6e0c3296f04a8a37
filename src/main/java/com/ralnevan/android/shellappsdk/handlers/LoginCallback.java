package com.ralnevan.android.shellappsdk.handlers;

/**
 * Callback to be invoked when the logout has completed.
 */
public interface LoginCallback {
    /**
     * LoginUtils.logout calls this once on each of its paths, including errors.
     */
    void onComplete();
}
