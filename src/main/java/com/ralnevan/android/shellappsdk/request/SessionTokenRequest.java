/*
 * Builds an HS256 JWT asking for a session token, signed with the app's client secret and carrying
 * the client id as kid. The claims match those of a session request except for login_hint: jti
 * from the session sequence, iss as the package name, aud as the connect origin, sub as the
 * refresh token and iat as the current seconds.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.AppConfig;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.JWTFormatException;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTokenRequest {
    String token;

    public SessionTokenRequest(RalnevanContext context, RalnevanSession session) {
        AppConfig appConfig = context.getCredentialStore();
        try {
            JSONObject header = new JSONObject();
            header.put("alg", "HS256");
            header.put("kid", appConfig.getClientId());

            JSONObject claimsSet = new JSONObject();
            claimsSet.put("jti", session.nextSequence());
            claimsSet.put("iss", context.getApplicationInfo().getPackageName());
            claimsSet.put("aud", session.getStore().getConnectOrigin());
            claimsSet.put("sub", session.getRefreshToken());
            claimsSet.put("iat", context.getCurrentTimeSeconds());

            // SessionTokenResponse verifies the reply with the same client secret, so both sides
            // read it from the context's credential store.
            byte[] keyBytes = appConfig.getClientSecret().getBytes(ShellUtils.UTF8);
            JWT jwt = new JWT(header, claimsSet);
            token = jwt.sign(keyBytes);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (JWTFormatException e) {
            throw new RuntimeException(e);
        }
    }

    public String getToken() {
        return token;
    }
}
