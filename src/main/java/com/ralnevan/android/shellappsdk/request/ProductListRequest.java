/*
 * Builds a signed request token for the product list, with the claims user_id and type, signed
 * through ShellUtils with the context and session.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListRequest {
    String token;

    public ProductListRequest(RalnevanContext context, RalnevanSession session) throws JSONException {
        JSONObject claimsSet = new JSONObject();
        String userId = session.getAccessToken();
        // The null check runs before conversion. Long.valueOf then throws NumberFormatException if
        // the access token is not a decimal number; for example, "123" becomes 123L.
        if (userId == null) {
            throw new IllegalStateException("userId is not set");
        }
        claimsSet.put("user_id", Long.valueOf(userId));
        claimsSet.put("type", "4");

        token = ShellUtils.createSignedRequestToken(context, session, claimsSet);
    }

    public String getToken() {
        return token;
    }
}
