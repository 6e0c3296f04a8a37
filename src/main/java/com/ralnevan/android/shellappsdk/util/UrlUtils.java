/*
 * Splits query strings and URLs into UTF-8 URL-decoded data in three shapes: a map of value lists,
 * a flat list of Pair built from that map, and a Bundle holding one string per key. Decoding turns
 * '+' into a space and resolves %XX escapes. The two scheme checks parse with Uri and accept a URL
 * that has no scheme.
 */
package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class UrlUtils {
    /**
     * Pairs come out grouped by key in HashMap iteration order, not in query order. The values of
     * one key keep their query order.
     */
    public static List parseQueryPairs(String query) {
        Map map = parseQueryMap(query);
        List pairs = new ArrayList();
        for (Iterator keyIter = map.keySet().iterator(); keyIter.hasNext(); ) {
            Object key = keyIter.next();
            for (Iterator valueIter = ((List) map.get(key)).iterator(); valueIter.hasNext(); ) {
                pairs.add(new Pair(key, valueIter.next()));
            }
        }
        return pairs;
    }

    /**
     * Keys without '=' are dropped, and a key that fails to decode drops its whole pair. A value
     * that fails to decode is stored as null. For example, "a=1&a=2&b" gives {a=[1, 2]}, and a
     * null query throws NullPointerException at split.
     */
    public static Map parseQueryMap(String query) {
        Map map = new HashMap();

        for (String part: query.split("&")) {
            // The limit of 2 keeps any later '=' inside the value, so "a=b=c" gives key a and
            // value b=c.
            String[] keyValue = part.split("=", 2);
            String key = null;
            try {
                key = URLDecoder.decode(keyValue[0], "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                AppLog.error("UrlUtils", "parseQueryStringForNonUrl key error", e);
            }

            if (keyValue.length >= 2) {
                String value = null;
                try {
                    value = URLDecoder.decode(keyValue[1], "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    AppLog.error("UrlUtils", "parseQueryStringForNonUrl value error", e);
                }

                if(key != null) {
                    List values = (List) map.get(key);
                    if (values == null) {
                        values = new ArrayList();
                        map.put(key, values);
                    }
                    values.add(value);
                }
            }
        }

        return map;
    }

    public static Bundle parseUrlBundle(String urlStr) {
        // This workaround is necessary because java.net.URL can't parse ngcore scheme
        String workable = urlStr.replaceFirst("^ngcore", "http");
        try {
            URL url = new URL(workable);
            Bundle bundle = parseQueryBundle(url.getQuery());
            // Fragment parameters are merged after the query ones, so the fragment wins on a
            // shared key: "...?a=1#a=2" gives a=2.
            bundle.putAll(parseQueryBundle(url.getRef()));
            return bundle;
        } catch (MalformedURLException e) {
            // An unparseable URL yields an empty Bundle instead of an exception.
            return new Bundle();
        }


    }
    /**
     * Unlike parseQueryMap, a part without '=' is kept with an empty value, and a repeated key
     * keeps only its last value. A part that fails to decode is skipped on its own. An empty query
     * string still yields one entry, with an empty key and an empty value.
     */
    public static Bundle parseQueryBundle(String query) {
        Bundle bundle = new Bundle();

        if (query == null)
            return bundle;

        for (String part: query.split("&")) {
            String[] keyValue = part.split("=", 2);


            try {
                if (keyValue.length == 2) {
                    String key = URLDecoder.decode(keyValue[0], "UTF-8");
                    String value = URLDecoder.decode(keyValue[1], "UTF-8");
                    bundle.putString(key, value);
                } else if(keyValue.length == 1) {
                    String key = URLDecoder.decode(keyValue[0], "UTF-8");
                    bundle.putString(key, "");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                AppLog.error("UrlUtils", "could not decode URL(s).", e);
            }
        }

        return bundle;
    }

    public static boolean isWebUrl(String url) {
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            AppLog.debug("UrlUtils", "null url:", e);
            return false;
        }
        if(uri == null) {
            AppLog.debug("UrlUtils", "null url:" + url);
            return false;
        } else {
            String protocol = uri.getScheme();
            if(protocol != null) {
                protocol = protocol.toLowerCase(Locale.US);
                if(!("http".equals(protocol) || "https".equals(protocol)
                        || "javascript".equals(protocol))) {
                    AppLog.debug("UrlUtils", "Unexpected protocol:" + protocol);
                    return false; // unsupported protocol
                }
            }
        }
        return true;
    }

    /**
     * Rejects null and any URL whose scheme is file in any case. Everything else passes, including
     * strings with no scheme.
     */
    public static boolean isNotFileUrl(String url) {
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            AppLog.debug("UrlUtils", "null url:", e);
            return false;
        }
        if(uri == null) {
            AppLog.debug("UrlUtils", "null url:" + url);
            return false;
        } else {
            String protocol = uri.getScheme();
            if(protocol != null) {
                protocol = protocol.toLowerCase(Locale.US);
                if("file".equals(protocol)) {
                    AppLog.debug("UrlUtils", "Unexpected protocol:" + protocol);
                    return false; // file: protocol
                }
            }
        }
        return true;
    }

}
