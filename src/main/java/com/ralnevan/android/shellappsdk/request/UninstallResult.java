/*
 * Holds the name/value pairs parsed from the uninstall callback URI and exposes them read-only.
 */
package com.ralnevan.android.shellappsdk.request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UninstallResult {
    private Map values;

    @SuppressWarnings("unchecked")
    private UninstallResult(Map values) {
        // create a copy
        this.values = new HashMap(values);
    }

    public static UninstallResult create(Map values) {
        return new UninstallResult(values);
    }

    public Map getValues() {
        // Read-only view of the copy made at construction, so callers can't alter the stored
        // pairs.
        return Collections.unmodifiableMap(this.values);
    }
}
