/*
 * Builds an HS256-signed JWT asking for a session, keyed by the caller's kid and secret. The
 * claims carry the next session sequence as jti, the package name as iss, the connect origin as
 * aud, the refresh token as sub, the current time in seconds as iat, and the login hint. The
 * secret is kept so the requester can verify the signed reply with the same key.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.JWTFormatException;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRequest {
    String token;
    String secret;

    public SessionRequest(RalnevanContext context, RalnevanSession session, String kid, String secret,
            String loginHint) {
        this.secret = secret;
        try {
            JSONObject header = new JSONObject();
            // HS256 is used, with the session token's kid, so the server can pick the matching key.
            header.put("alg", "HS256");
            header.put("kid", kid);

            JSONObject claimsSet = new JSONObject();
            claimsSet.put("jti", session.nextSequence());
            claimsSet.put("iss", context.getApplicationInfo().getPackageName());
            claimsSet.put("aud", session.getStore().getConnectOrigin());
            claimsSet.put("sub", session.getRefreshToken());
            claimsSet.put("iat", context.getCurrentTimeSeconds());
            claimsSet.put("login_hint", loginHint);

            byte[] keyBytes = secret.getBytes(ShellUtils.UTF8);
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
    
    public String getSecret(){
    	return secret;
    }
}
