/*
 * Holds the query pairs of an authorization redirect and pulls out the code, ID token, access
 * token and session state by their parameter names.
 */
package com.ralnevan.android.shellappsdk.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AuthorizationResponse {

    private Map params;
    private String code;
    private String idToken;
    private String accessToken;
    private String sessionState;

    private AuthorizationResponse(Map params, String code, String idToken, String accessToken, String sessionState) {
        // The map is copied, so later changes to the caller's map don't show through getParams.
        this.params = new HashMap(params);

        this.code = code;
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.sessionState = sessionState;
    }

    /**
     * Each value is looked up by its wire name and cast to String. An absent key leaves that field
     * null, and a non-string value throws ClassCastException.
     */
    public static AuthorizationResponse fromParams(Map params) {
        String code = (String) params.get("code");
        String idToken = (String) params.get("id_token");
        String accessToken = (String) params.get("access_token");
        String sessionState = (String) params.get("session_state");

        return new AuthorizationResponse(params, code, idToken, accessToken, sessionState);
    }

    public Map getParams() {
        // This is a read-only view: callers can inspect the stored pairs but cannot change them.
        return Collections.unmodifiableMap(params);
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSessionState() {
        return sessionState;
    }
}
