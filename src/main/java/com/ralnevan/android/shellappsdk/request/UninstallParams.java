/*
 * Turns a JSON object into the query parameters for the uninstall page. The fields are copied into
 * a map, the SDK name, SDK version and the app's package name are added, and client_origin_uri is
 * dropped. UninstallRequester appends this map to the uninstall URL.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UninstallParams {
    private Map params;

    @SuppressWarnings("unchecked")
    private UninstallParams(RalnevanContext context, Map params) {
        // create a copy
        this.params = new HashMap(params);

        // add the additional params
        this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
        // Added after the copy, so these keys overwrite any same-named fields that came from the
        // JSON.
        this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
        this.params.put("package", context.getApplicationInfo().getPackageName());

        // remove client_origin_uri if present
        this.params.remove("client_origin_uri");
    }

    public static UninstallParams create(RalnevanContext context, JSONObject json) {
        Map params = ShellUtils.jsonToMap(json);
        return new UninstallParams(context, params);
    }

    public Map getParams() {
        return this.params;
    }
}
