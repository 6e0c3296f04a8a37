/*
 * Holds the query parameters of a successful logout callback URL, copied when create is called and
 * exposed only as a read-only view.
 */
package com.ralnevan.android.shellappsdk.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LogoutResponse {
    private Map params;

    private LogoutResponse(Map params) {
        this.params = new HashMap(params);
    }

    public static LogoutResponse create(Map params) {
        return new LogoutResponse(params);
    }

    public Map getParams() {
        return Collections.unmodifiableMap(params);
    }
}
