package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

/**
 * Base of the SDK's bridge handlers: handle stores the message through initialize, and the
 * session is the process-wide one.
 */
public abstract class BridgeHandler extends BaseBridgeHandler {

    @Override
    public void handle(JSBridgingWebView webView, JSONObject params, ApiCallback callback) {
        initialize(webView, params, callback);
    }

    public RalnevanSession getSession() {
        return RalnevanSession.getInstance(getWebView().getContext().getApplicationContext());
    }
}
