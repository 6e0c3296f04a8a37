/*
 * Builds the signed token that a purchase request sends, from a session value, the product name
 * and a fixed type field.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRequest {

    String token;

    public PurchaseRequest(RalnevanContext context, RalnevanSession session, String productName) throws JSONException {

        JSONObject params = new JSONObject();

        String userId = session.getAccessToken();
        // A null value stops construction with IllegalStateException. A non-numeric value makes
        // Long.valueOf throw NumberFormatException, because the field is sent as a number.
        if (userId == null) throw new IllegalStateException("userId is not set");
        params.put("user_id", Long.valueOf(userId));

        params.put("key", productName);
        params.put("type", "4");

        this.token = ShellUtils.createSignedRequestToken(context, session, params);
    }

    public String getToken() {
        return token;
    }
}
