/*
 * Wraps the JSON error payload from a widget service. A user cancel arrives as {"extra": {"error":
 * "user_canceled", ...}}, while other errors hold "error" at the top level.
 */
package com.ralnevan.android.shellappsdk.request;

import org.json.JSONObject;

public class WidgetServiceErrorResult {
    private JSONObject payload;

    WidgetServiceErrorResult(JSONObject payload) {
        this.payload = payload;
    }

    public static WidgetServiceErrorResult create(JSONObject json) {
        return new WidgetServiceErrorResult(json);
    }

    public JSONObject getPayload() {
        return this.payload;
    }
}
