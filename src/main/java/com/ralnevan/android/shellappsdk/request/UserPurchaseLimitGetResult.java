/*
 * Result of the purchase-limit lookup, holding only the is_temporary flag read from the response
 * JSON.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPurchaseLimitGetResult {
    private boolean temporary;

    private UserPurchaseLimitGetResult(final boolean temporary) {
        this.temporary = temporary;
    }

    public static UserPurchaseLimitGetResult parse(final RalnevanContext context,
            final JSONObject json) throws JSONException {
        // The JSONException declared by parse propagates to the requester, which reports it
        // through onFailure.
        boolean temporary = JsonUtils.getBoolean(json, "is_temporary");
        UserPurchaseLimitGetResult result = new UserPurchaseLimitGetResult(temporary);
        return result;
    }

    public boolean isTemporary() {
        return this.temporary;
    }
}
