/*
 * Wraps an error parameter map from a server or dialog reply, copies it when built and exposes it
 * only as a read-only view, with typed lookups of the error and error_description entries.
 */
package com.ralnevan.android.shellappsdk.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class ErrorResponse {
    private Map params;

    public ErrorResponse(Map params) {
        this.params = new HashMap(params);
        // error field is required field so it should be always exist.
        Assert.assertNotNull(getError());
    }

    public Map getParams() {
        return Collections.unmodifiableMap(params);
    }
    
    public String getError() {
        // The cast throws ClassCastException if the stored error value is not a String.
        return (String) params.get("error");
    }

    public String getErrorDescription() {
        return (String) params.get("error_description");
    }
}
