/*
 * Builds the parameter map for the authorize URL from JSON parameters plus a key id, adding fixed
 * SDK and app fields.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthorizationRequest {

    private Map params;

    private AuthorizationRequest(RalnevanContext context, Map kvParams) {
        // The caller's map is copied, so it is left unchanged. The fixed puts below run after the
        // copy, so they override same-named keys from the JSON: prompt=login becomes
        // prompt=consent.
        params = new HashMap(kvParams);

        params.put("sdk_name", "ralnevan-shellapp-sdk-android");
        params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
        params.put("package", context.getApplicationInfo().getPackageName());
        params.put("prompt", "consent");
        params.put("use_vc", "1");

        // This runs after the copy, so a client_origin_uri from the JSON never reaches the query.
        params.remove("client_origin_uri");
    }

    public static AuthorizationRequest create(RalnevanContext context, JSONObject jsonParams, String kid) {
        Map kvParams = ShellUtils.jsonToMap(jsonParams);
        kvParams.put("session_token_kid", kid);

        return new AuthorizationRequest(context, kvParams);
    }

    public Map getParams() {
        return params;
    }
}
