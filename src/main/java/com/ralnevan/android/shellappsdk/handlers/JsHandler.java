package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

/**
 * Handles one bridge message; a new instance is made for each message.
 */
public interface JsHandler {
    void initialize(JSBridgingWebView webView, JSONObject params, ApiCallback callback);

    void handle(JSBridgingWebView webView, JSONObject params, ApiCallback callback);
}
