package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

/**
 * "Revoke token" call from the page: the session's tokens and cookies are dropped as in a soft
 * logout, and the page gets an empty result when that has completed.
 */
public class RevokeTokenHandler extends BridgeHandler {
    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        LoginUtils.logout(getRalnevanContext(), getSession(), true, new LoginCallback() {
            @Override
            public void onComplete() {
                getCallback().send(new JSONObject());
            }
        });
    }
}
