/*
 * Holds the success payload of a widget service: the bridge message JSON, or the callback URI's
 * query pairs as JSON.
 */
package com.ralnevan.android.shellappsdk.request;

import org.json.JSONObject;

public class WidgetServiceResult {
    private JSONObject result;

    WidgetServiceResult(JSONObject result) {
        this.result = result;
    }

    public static WidgetServiceResult create(JSONObject json) {
        return new WidgetServiceResult(json);
    }

    public JSONObject getResult() {
        return this.result;
    }
}
