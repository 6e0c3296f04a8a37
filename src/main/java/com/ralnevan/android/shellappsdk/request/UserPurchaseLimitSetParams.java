/*
 * Builds the JSON request body for changing the user's purchase limit, for example {"level": value
 * of the chosen level}.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.billing.UserPurchaseLimitLevel;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPurchaseLimitSetParams {
    private JSONObject body;

    public UserPurchaseLimitSetParams(final RalnevanContext context,
            final RalnevanSession session, final UserPurchaseLimitLevel newLevel)
            throws JSONException {
        // Construction throws JSONException if the level value can't be stored, so callers must
        // handle it before calling update.
        this.body = new JSONObject();
        this.body.put("level", newLevel.getValue());
    }

    public JSONObject getBody() {
        return this.body;
    }
}
