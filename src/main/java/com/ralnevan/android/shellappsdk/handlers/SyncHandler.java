/*
 * Performs LoginUtils.logout with the flag true and replies with an empty JSON object once logout
 * reports completion.
 */
package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class SyncHandler extends BridgeHandler {
    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        LoginUtils.logout(getRalnevanContext(), getSession(), true, new LoginCallback() {
            @Override
            public void onComplete() {
                // The empty reply is sent only from onComplete, never before logout ends.
                getCallback().send(new JSONObject());
            }
        });
    }
}
