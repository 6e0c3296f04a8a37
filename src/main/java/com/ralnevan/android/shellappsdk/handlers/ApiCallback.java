package com.ralnevan.android.shellappsdk.handlers;

import org.json.JSONObject;

/**
 * Receives the result a handler answers to the page.
 */
public interface ApiCallback {
    void send(JSONObject result);
}
