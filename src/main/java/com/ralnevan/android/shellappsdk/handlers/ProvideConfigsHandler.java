/*
 * Handles the "provide configs" call from the web page's JS. It first copies the config JSON into
 * the session and its store. It then writes SDK cookies for the ralnevan, widget and connect
 * origins and copies the tracking cookie from the WebView cookie store into the HTTP helper's
 * store. Finally it loads the session and, on a first load, fires the launch notification unless
 * the context asks for an explicit check. A JSON error or an exception while building cookies is
 * logged, and the later stages still run.
 */
package com.ralnevan.android.shellappsdk.handlers;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.util.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Provide configs" callback from Ralnevan WebView client JS.
 */
public class ProvideConfigsHandler extends BridgeHandler {
    /**
     * Builds a version-0, non-secure cookie for the given domain with path "/" and a 30-year max
     * age. Any exception while building it is printed and null is returned.
     */
    private HttpCookie createCookie(String name, String value, String domain){
        HttpCookie cookie = null;
        try {
            cookie = new HttpCookie(name, value);
            // 30 years in seconds, 946,080,000, the unit of max-age.
            final long MAX_AGE = 30L * 365 * 24 * 60 * 60;
            cookie.setVersion(0);
            cookie.setDomain(domain);
            cookie.setSecure(false);
            cookie.setPath("/");
            cookie.setMaxAge(MAX_AGE);
        } catch (Exception ex) {
            ex.printStackTrace();
            cookie = null;
        }
        return cookie;
    }
    /**
     * Max age is 100 years in seconds, 3,153,600,000, above int range, hence the long literal; the
     * domain is always .ralnevan.jp.
     */
    private static HttpCookie createRalnevanCookie(final String key, final String value, final boolean secure) {
        HttpCookie trackingCookie = new HttpCookie(key, value);
        trackingCookie.setVersion(0);
        trackingCookie.setMaxAge(100 * 365 * 24 * 3600L);
        trackingCookie.setDomain(".ralnevan.jp");
        trackingCookie.setPath("/");
        trackingCookie.setSecure(secure);
        return trackingCookie;
    }
    /**
     * Copies the tracking cookie from the WebView's CookieManager, for the connect origin, into
     * the HttpHelper cookie store and records its value on the session. If either the connect
     * origin or the tracking cookie key is empty, it returns without touching the session.
     */
    private void syncTrackingCookie(final RalnevanSession session, final HttpHelper httpHelper) {
        ServerConfig config;
        String connectOrigin, trackingCookieKey;
        config = session.getStore();
        connectOrigin = config.getConnectOrigin();
        trackingCookieKey = config.getTrackingCookieKey();
        if (TextUtils.isEmpty(connectOrigin)) {
            return;
        }else if (TextUtils.isEmpty(trackingCookieKey)) {
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        String trackingCookiePersistentValue;
        Map<String, String> cookies;

        // If the WebView holds no cookie under the key, nothing is stored, and the session's
        // tracking cookie is set to null further down.
        cookies = CookieUtils.getCookieMap(manager, connectOrigin);
        trackingCookiePersistentValue = cookies.get(trackingCookieKey);
        if (trackingCookiePersistentValue != null) {
            HttpCookie trackingCookie;
            // The copy is marked secure only when the connect origin starts with "https:". An
            // "http:" origin gives a non-secure cookie.
            trackingCookie = createRalnevanCookie(trackingCookieKey, trackingCookiePersistentValue, connectOrigin.startsWith("https:"));
            CookieUtils.storeCookies(connectOrigin, Collections.singletonList(trackingCookie), httpHelper);
            AppLog.debug("RalnevanProvideConfigs", "PersistentCookieStore cookies after synchronizing tracking cookie: " + httpHelper);
        }
        session.setTrackingCookie(trackingCookiePersistentValue);
    }

    @Override
    public void initialize(final JSBridgingWebView webView, final JSONObject configParams, final ApiCallback apiCallback) {
        // Runs the superclass setup before any of the inherited accessors below are used.
        super.initialize(webView, configParams, apiCallback);

        RalnevanSession session = getSession();
        // Stays empty if client_id is missing, so the game id below becomes the empty string,
        // because splitting an empty string yields a single empty element.
        String clientId = "";
        try {
            // A JSONException at any step skips the rest; a missing "extra" leaves the store
            // updated but the GCM sender id unset.
            clientId = configParams.getString("client_id");
            session.setRefreshToken(clientId);
            // The store is updated from this same config object before any origin is read from it
            // below.
            session.getStore().setFromJSONObject(configParams);
            JSONObject extra = configParams.getJSONObject("extra");
            session.setGcmSenderId(extra.getString("gcm_sender_id"));
        } catch (JSONException e) {
            AppLog.error("RalnevanProvideConfigs", "invalid parameters: " + configParams, e);
        }
        try {
            // Each cookie domain is the origin's host with a leading dot. An exception here or at
            // any later step skips the cookies for the remaining origins, but not the
            // tracking-cookie sync.
            String ralnevanDomain = "." + new URI(session.getStore().getRalnevanOrigin()).getHost();
            List<HttpCookie> cookies = new ArrayList<HttpCookie>();

            // The game id is the client id up to its first hyphen, so "123-abc" gives "123". A
            // client id with no hyphen is used whole.
            String gameId = clientId.split("-")[0];
            cookies.add(createCookie("SP_SDK_TYPE", "native-android", ralnevanDomain));
            cookies.add(createCookie("SP_SDK_VERSION", "1.4.7", ralnevanDomain));
            cookies.add(createCookie("SP_SDK_SHELLAPP_VERSION", "1.0", ralnevanDomain));
            cookies.add(createCookie("SP_SDK_GAME_ID", gameId, ralnevanDomain));
            cookies.add(createCookie("SP_SDK_USE_VC", "1", ralnevanDomain));
            CookieUtils.setCookies(session.getStore().getRalnevanOrigin(), cookies);

            // cookies for the widget origin
            String widgetDomain = "." + new URI(session.getStore().getWidgetOrigin()).getHost();
            List<HttpCookie> widgetCookies = new ArrayList<HttpCookie>();
            widgetCookies.add(createCookie("SP_SDK_USE_VC", "1", widgetDomain));
            CookieUtils.setCookies(session.getStore().getWidgetOrigin(), widgetCookies);

            // cookies for the connect origin
            String connectDomain = "." + new URI(session.getStore().getConnectOrigin()).getHost();
            List<HttpCookie> connectCookies = new ArrayList<HttpCookie>();
            connectCookies.add(createCookie("SP_SDK_USE_VC", "1", connectDomain));
            CookieUtils.setCookies(session.getStore().getConnectOrigin(), connectCookies);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the cookie block whatever its outcome, with the context's HttpHelper as the
        // target store.
        syncTrackingCookie(session, getRalnevanContext().getHttpHelper());
        // Read before load() so that the launch notification fires only when the session was not
        // already initialized.
        boolean wasInitialized = session.isInitialized();
        session.load();
        if (!wasInitialized) {
            // Skipped when the context reports that an explicit notification check is needed.
            if (!getRalnevanContext().isNeedExplicitCheckRalnevanNotification()) {
                AppLog.info("RalnevanProvideConfigs", "isNeedExplicitCheckRalnevanNotification=false; running RalnevanNotification#checkAndNotify(LAUNCH)");
                // The web view must be a RalnevanWebView here, or the cast throws.
                RalnevanNotification.notifyIfNeeded(getRalnevanContext(), (RalnevanWebView)getWebView(), RalnevanNotification.Event.LAUNCH);
            }
        }


    }
}
