/*
 * Helpers over org.json objects: a key-by-key copy, and boolean reads that accept more than real
 * JSON booleans. getBoolean and optBoolean both pass the raw value through toBoolean and differ
 * only in how a missing key is treated.
 */
package com.ralnevan.android.shellappsdk.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Booleans are returned as they are, and the strings "true" and "false" match in any case.
     * Whole-number types map by a non-zero test, so 0L gives false and 5 gives true. Float,
     * Double, any other string and JSONObject.NULL reach the throw.
     */
    private static Boolean toBoolean(Object o) throws JSONException {
        if (o == null) {
            return null;
        }
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof String) {
            if ("true".equalsIgnoreCase((String) o)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase((String) o)) {
                return Boolean.FALSE;
            }
        }
        if (o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue() != 0;
        }
        throw new JSONException("Not convertible to boolean: " + o);
    }

    /**
     * Nested objects and arrays are put by reference, so the clone shares them. A JSONException is
     * rethrown unchecked.
     */
    public static JSONObject copy(JSONObject json) {
        try {
            JSONObject clone = new JSONObject();
            for (Iterator<?> iter = json.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                Object value = json.get(key);
                clone.put(key, value);
            }
            return clone;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean getBoolean(JSONObject json,String name) throws JSONException {
        Boolean value = toBoolean(json.opt(name));
        if (value == null) {
            throw new JSONException("No value for " + name);
        }
        return value;
    }

    public static boolean optBoolean(JSONObject json,String name, boolean fallback) throws JSONException {
        Boolean value = toBoolean(json.opt(name));
        if (value == null) {
            return fallback;
        }
        return value;
    }

}
