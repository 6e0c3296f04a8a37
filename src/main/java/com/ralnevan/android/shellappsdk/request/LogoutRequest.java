/*
 * Builds the query parameters for a logout page from caller-supplied JSON, adding the SDK name,
 * the SDK version and the app package name.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogoutRequest {
    private Map params;

    private LogoutRequest(RalnevanContext context, Map params) {
        this.params = new HashMap(params);
        // These keys are put after the copy, so they overwrite any caller values with the same
        // names.
        this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
        this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
        this.params.put("package", context.getApplicationInfo().getPackageName());
        // client_origin_uri is dropped even if the caller supplied it, so it is absent from the
        // built parameters.
        this.params.remove("client_origin_uri");
    }

    public static LogoutRequest create(RalnevanContext context, JSONObject logoutRequestParams) {
        Map params = ShellUtils.jsonToMap(logoutRequestParams);
        return new LogoutRequest(context, params);
    }

    public Map getParams() {
        return params;
    }
}
