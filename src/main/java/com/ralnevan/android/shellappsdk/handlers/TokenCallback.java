/*
 * Logs the outcome of a remote notification token update under the "LoginUtils" tag. Neither a
 * success nor a failure triggers a retry or any further action.
 */
package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.UpdateTokenCallback;
import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * Callback for updating the remote notification token.
 */
public class TokenCallback implements UpdateTokenCallback {
    @Override
    public void onSuccess() {
        AppLog.verbose("LoginUtils", "Updated remote notification token.");
    }

    @Override
    public void onError(RalnevanError ralnevanError) {
        AppLog.error("LoginUtils", ralnevanError.toString());
    }
}
