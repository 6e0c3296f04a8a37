/*
 * Verifies a signed session-token reply with the app client secret and extracts the kid and k
 * values of its jwk object. These fit the kid and secret parameters of SessionRequest.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.AppConfig;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.JWTFormatException;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTokenResponse {
    private String kid;
    private String key;

    private SessionTokenResponse(String kid, String key) {
        this.kid = kid;
        this.key = key;
    }

    public static SessionTokenResponse parse(RalnevanContext context, String content) throws JWTFormatException,
    JSONException {
        AppConfig appConfig = context.getCredentialStore();
        byte[] keyBytes = appConfig.getClientSecret().getBytes(ShellUtils.UTF8);

        JWT jwt = JWT.parse(content);
        // Verification happens before any claim is read. A bad signature throws
        // JWTFormatException, which the requester reports as onFailure.
        if (!jwt.verify(keyBytes)) {
            throw new JWTFormatException("failed to verify jwt");
        }

        // A missing jwk, kid or k throws JSONException.
        JSONObject jwk = jwt.getClaimsSet().getJSONObject("jwk");
        String kid = jwk.getString("kid");
        String key = jwk.getString("k");
        
        return new SessionTokenResponse(kid, key);
    }

    public String getKid() {
        return kid;
    }

    public String getKey() {
        return key;
    }
}
