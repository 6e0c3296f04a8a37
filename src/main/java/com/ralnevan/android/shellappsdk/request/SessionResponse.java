/*
 * Turns a signed session reply into a URL, a list of HttpCookie objects, a session state and a
 * subject. parse verifies the JWT with the given secret. fromJson then reads session.url,
 * session.cookies, session.session_state and the top-level sub claim, and parseCookie builds each
 * cookie, defaulting its domain to the URL host and its path to /.
 */
package com.ralnevan.android.shellappsdk.request;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.JWTFormatException;
import com.ralnevan.android.shellappsdk.util.JsonUtils;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import org.apache.http.client.utils.DateUtils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionResponse {
    private String url;
    private List cookies;
    private String sessionState;
    private String subject;

    private SessionResponse(String url, List cookies, String sessionState, String subject) {
        this.url = url;
        this.cookies = cookies;
        this.sessionState = sessionState;
        this.subject = subject;
    }

    /**
     * The signature must verify with the secret before any claim is read. A mismatch throws
     * JWTFormatException.
     */
    public static SessionResponse parse(RalnevanContext context, String content, String secret) throws JWTFormatException,
            JSONException {
        // A null secret throws NullPointerException here, before the content is parsed.
        byte[] keyBytes = secret.getBytes(ShellUtils.UTF8);

        JWT jwt = JWT.parse(content);
        if (!jwt.verify(keyBytes)) {
            throw new JWTFormatException("failed to verify jwt");
        }

        return fromJson(context, jwt.getClaimsSet());
    }

    private static SessionResponse fromJson(RalnevanContext context, JSONObject json) throws JSONException {
        // parse response
        JSONObject session = json.getJSONObject("session");
        String url = session.getString("url");
        JSONArray c = session.getJSONArray("cookies");
        List cookies = new ArrayList(c.length());
        for (int i = 0, len = c.length(); i < len; ++i) {
            // Each cookie receives the session URL, so a cookie without a domain falls back to
            // that URL's host.
            cookies.add(parseCookie(context, c.getJSONObject(i), url));
        }
        String sessionState = session.getString("session_state");
        String subject = json.getString("sub");

        // construct response
        return new SessionResponse(url, cookies, sessionState, subject);
    }

    private static HttpCookie parseCookie(RalnevanContext context, JSONObject cookie, String url) throws JSONException {
        // get basic fields
        String name = cookie.getString("name");
        String value = cookie.getString("value");

        // get optional fields
        String expires = cookie.optString("expires", null);
        // -1 marks an absent maxAge, so only values of 0 or more are applied below.
        long maxAge = cookie.optLong("maxAge", -1);
        String domain = cookie.optString("domain", null);
        String path = cookie.optString("path", null);
        boolean secure = JsonUtils.optBoolean(cookie, "secure", false);

        // construct cookie
        HttpCookie c = new HttpCookie(name, value);
        if (expires != null) {
            // For example, an expires date 90 seconds ahead gives millisUntilExpiry 90000 and a
            // max-age of 90. A past date leaves HttpCookie's default max-age in place.
            long millisUntilExpiry = DateUtils.parseDate(expires, new String[]{DateUtils.PATTERN_RFC1123}).getTime()
                    - System.currentTimeMillis();
            if (millisUntilExpiry >= 0) {
                c.setMaxAge(millisUntilExpiry / 1000); // Set max-age only if the date is
                                             // in the future.
            }
        }
        // This step runs after the expires step, so an explicit maxAge overrides a max-age derived
        // from expires.
        if (maxAge >= 0) {
            c.setMaxAge(maxAge);
        }
        if (domain != null) {
            // A bare domain gets a leading dot: example.com becomes .example.com, while
            // .example.com is kept as is.
            c.setDomain(domain.startsWith(".") ? domain : "." + domain);
        } else {
            c.setDomain(Uri.parse(url).getHost());
        }
        if (path != null) {
            c.setPath(path);
        } else {
            c.setPath("/");
        }
        c.setSecure(secure);
        // Version 0 selects the original Netscape cookie format in HttpCookie.
        c.setVersion(0);

        return c;
    }

    public String getUrl() {
        return url;
    }

    public List getCookies() {
        return Collections.unmodifiableList(cookies);
    }

    public String getSessionState() {
        return sessionState;
    }

    public String getSubject() {
        return subject;
    }
}
