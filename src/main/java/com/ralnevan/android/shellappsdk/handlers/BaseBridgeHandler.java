/*
 * Keeps the web view, parameters and callback passed to initialize and exposes them through
 * getters. Before initialize the getters return null, and getRalnevanContext fails because it
 * reads the context from the stored web view.
 */
package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public abstract class BaseBridgeHandler implements JsHandler {
    private JSONObject params;
    private ApiCallback callback;
    private JSBridgingWebView webView;

    public JSBridgingWebView getWebView() { return webView; }

    @Override
    public void initialize(JSBridgingWebView webView, JSONObject params, ApiCallback callback) {
        this.webView = webView;
        this.params = params;
        this.callback = callback;
    }

    public RalnevanContext getRalnevanContext() {
        return webView.getRalnevanContext();
    }

    public JSONObject getParams() {
        return params;
    }

    public ApiCallback getCallback() {
        return callback;
    }

}
