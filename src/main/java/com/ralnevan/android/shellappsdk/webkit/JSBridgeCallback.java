package com.ralnevan.android.shellappsdk.webkit;

import org.json.JSONObject;

/**
 * Receives the bridge messages published under the name it is subscribed to.
 */
public interface JSBridgeCallback {
    void handleMessage(String messageName, JSONObject data, JSBridgeResponse response);
}
