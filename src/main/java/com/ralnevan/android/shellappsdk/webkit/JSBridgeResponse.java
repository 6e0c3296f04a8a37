package com.ralnevan.android.shellappsdk.webkit;

import org.json.JSONObject;

/**
 * Sends a bridge message's result back to the page that sent it.
 */
public interface JSBridgeResponse {
    void submit(JSONObject result);
}
