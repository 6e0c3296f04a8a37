/*
 * Holds the server endpoint URLs and tracking cookie key read from a configuration JSON object.
 * setFromJSONObject is the entry point: it splits the object into its endpoint_urls and
 * cookie_configs parts and hands each to a private parser, which reads strings through
 * getJsonString and stores them via the public setters. Every string field starts empty and the
 * widget map starts empty, so getters return "" rather than null before or without parsing.
 * Missing sections and keys are logged instead of thrown, and isProductionStage reads the parsed
 * cookie key.
 */
package com.ralnevan.android.shellappsdk;

import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerConfig {
    private String apiOrigin;
    private String authorize;
    private String beginPurchase;
    private String clientUpdatesApi;
    private String connectOrigin;
    private String currencyOrigin;
    private String faq;
    private String fireInstallApi;
    private String jsonRpc;
    private String logout;
    private String ralnevanOrigin;
    private String notes;
    private String product;
    private String purchase;
    private String sessionApi;
    private String sessionTokenApi;
    private String term;
    private String tokushouhou;
    private String trackingCookieKey;
    private String uninstall;
    private String userPurchaseLimitApi;
    private String userUpgrade;
    /**
     * Filled from the whole widget JSON object, so it holds the origin entry as well as the named
     * endpoints; read by getWidgetEndpointUrl.
     */
    private Map widgetEndpointUrls;
    private String widgetOrigin;

    public ServerConfig() {
        // Empty-string defaults mean every getter returns "" until a parse sets the field, and
        // isProductionStage reports an empty cookie key as not ready.
        this.connectOrigin = "";
        this.sessionTokenApi = "";
        this.sessionApi = "";
        this.authorize = "";
        this.uninstall = "";
        this.logout = "";
        this.userUpgrade = "";
        this.fireInstallApi = "";
        this.userPurchaseLimitApi = "";
        this.clientUpdatesApi = "";
        this.widgetOrigin = "";
        // Empty until a widget section is parsed, so any getWidgetEndpointUrl call before then
        // logs and returns "".
        this.widgetEndpointUrls = new HashMap();
        this.apiOrigin = "";
        this.jsonRpc = "";
        this.currencyOrigin = "";
        this.product = "";
        this.beginPurchase = "";
        this.purchase = "";
        this.ralnevanOrigin = "";
        this.term = "";
        this.tokushouhou = "";
        this.notes = "";
        this.faq = "";
        this.trackingCookieKey = "";
    }

    /**
     * optString with a null fallback yields null only when the key is absent; that case is logged
     * and replaced by "", so a missing key overwrites any earlier value of the field with the
     * empty string.
     */
    private static String getJsonString(JSONObject json, String key) {
        String ret = json.optString(key, null);
        if (ret == null) {
            AppLog.error("ServerConfig", "getJsonString: missing JSON value for name: " + key);
            ret = "";
        }
        return ret;
    }

    /**
     * Each of the five sections is handled on its own: an absent section is logged and its fields
     * keep whatever they held before, either the "" default or a value from an earlier parse,
     * while a present section rewrites all of its fields.
     */
    private void setEndpointUrlsFromJSONObject(JSONObject json) {
        JSONObject connect = json.optJSONObject("connect");
        if (connect != null) {
            setConnectOrigin(getJsonString(connect, "origin"));
            setSessionTokenApi(getJsonString(connect, "session_token_api"));
            setSessionApi(getJsonString(connect, "session_api"));
            setAuthorize(getJsonString(connect, "authorize"));
            setUninstall(getJsonString(connect, "uninstall"));
            setLogout(getJsonString(connect, "logout"));
            setUserUpgrade(getJsonString(connect, "user_upgrade"));
            setFireInstallApi(getJsonString(connect, "fire_install_api"));
            setUserPurchaseLimitApi(getJsonString(connect, "user_purchase_limit_api"));
            setClientUpdatesApi(getJsonString(connect, "client_updates_api"));
        } else {
            AppLog.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: connect");
        }
        JSONObject widget = json.optJSONObject("widget");
        if (widget != null) {
            setWidgetOrigin(getJsonString(widget, "origin"));
            setWidgetEndpointUrls(ShellUtils.jsonToMap(widget));
        } else {
            AppLog.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: widget");
        }
        JSONObject api = json.optJSONObject("api");
        if (api != null) {
            // The api fields come only from the nested v2 object; an api section without v2 leaves
            // apiOrigin and jsonRpc untouched.
            JSONObject apiV2 = api.optJSONObject("v2");
            if (apiV2 != null) {
                setApiOrigin(getJsonString(apiV2, "origin"));
                setJsonRpc(getJsonString(apiV2, "jsonrpc"));
            } else {
                AppLog.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: v2");
            }
        } else {
            AppLog.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: api");
        }
        // The currency section supplies the origin plus the product, begin_purchase and purchase
        // paths.
        JSONObject currency = json.optJSONObject("currency");
        if (currency != null) {
            setCurrencyOrigin(getJsonString(currency, "origin"));
            setProduct(getJsonString(currency, "product"));
            setBeginPurchase(getJsonString(currency, "begin_purchase"));
            setPurchase(getJsonString(currency, "purchase"));
        } else {
            AppLog.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: currency");
        }
        JSONObject ralnevan = json.optJSONObject("ralnevan");
        if (ralnevan != null) {
            setRalnevanOrigin(getJsonString(ralnevan, "origin"));
            setTerm(getJsonString(ralnevan, "term"));
            setTokushouhou(getJsonString(ralnevan, "tokushouhou"));
            setNotes(getJsonString(ralnevan, "notes"));
            setFaq(getJsonString(ralnevan, "faq"));
            // This early return skips the error log below. A new section added after this block
            // would be skipped whenever "ralnevan" is present.
            return;
        }
        AppLog.error("ServerConfig", "setEndpointUrlsFromJSONObject: missing JSON value for name: ralnevan");
    }

    /**
     * The cookie section holds only the tracking key; a missing key sets it to "", which makes
     * isProductionStage return false.
     */
    private void setCookieConfigsFromJSONObject(JSONObject json) {
        setTrackingCookieKey(getJsonString(json, "tracking_cookie_key"));
    }

    public String getConnectOrigin() {
        return this.connectOrigin;
    }

    /**
     * The parsers assign every field through these public setters, so a value set here by hand is
     * overwritten by the next parse of a section that contains it.
     */
    public void setConnectOrigin(String connectOrigin) {
        this.connectOrigin = connectOrigin;
    }

    /**
     * Replaces the map reference outright rather than merging, so entries from an earlier widget
     * section are dropped.
     */
    public void setWidgetEndpointUrls(Map widgetEndpointUrls) {
        this.widgetEndpointUrls = widgetEndpointUrls;
    }

    /**
     * json must not be null. Calling this again replaces only the fields whose section is present
     * in the new object.
     */
    public void setFromJSONObject(JSONObject json) {
        JSONObject endpointUrls = json.optJSONObject("endpoint_urls");
        if (endpointUrls != null) {
            setEndpointUrlsFromJSONObject(endpointUrls);
        } else {
            AppLog.error("ServerConfig", "setFromJSONObject: missing JSON value for name: endpoint_urls");
        }
        JSONObject cookieConfigs = json.optJSONObject("cookie_configs");
        if (cookieConfigs != null) {
            setCookieConfigsFromJSONObject(cookieConfigs);
        } else {
            AppLog.error("ServerConfig", "setFromJSONObject: missing JSON value for name: cookie_configs");
        }
    }

    public String getWidgetOrigin() {
        return this.widgetOrigin;
    }

    public void setWidgetOrigin(String widgetOrigin) {
        this.widgetOrigin = widgetOrigin;
    }

    public String getSessionTokenApi() {
        return this.sessionTokenApi;
    }

    public void setSessionTokenApi(String sessionTokenApi) {
        this.sessionTokenApi = sessionTokenApi;
    }

    public String getSessionApi() {
        return this.sessionApi;
    }

    public void setSessionApi(String sessionApi) {
        this.sessionApi = sessionApi;
    }

    public String getAuthorize() {
        return this.authorize;
    }

    public void setAuthorize(String authorize) {
        this.authorize = authorize;
    }

    public String getUninstall() {
        return this.uninstall;
    }

    public void setUninstall(String uninstall) {
        this.uninstall = uninstall;
    }

    public String getLogout() {
        return this.logout;
    }

    public void setLogout(String logout) {
        this.logout = logout;
    }

    public String getUserUpgrade() {
        return this.userUpgrade;
    }

    public void setUserUpgrade(String userUpgrade) {
        this.userUpgrade = userUpgrade;
    }

    public String getFireInstallApi() {
        return this.fireInstallApi;
    }

    public void setFireInstallApi(String fireInstallApi) {
        this.fireInstallApi = fireInstallApi;
    }

    public String getUserPurchaseLimitApi() {
        return this.userPurchaseLimitApi;
    }

    public void setUserPurchaseLimitApi(String userPurchaseLimitApi) {
        this.userPurchaseLimitApi = userPurchaseLimitApi;
    }

    public String getClientUpdatesApi() {
        return this.clientUpdatesApi;
    }

    public void setClientUpdatesApi(String clientUpdatesApi) {
        this.clientUpdatesApi = clientUpdatesApi;
    }

    public String getJsonRpc() {
        return this.jsonRpc;
    }

    /**
     * Missing names are logged and mapped to "" rather than null. The stored value is cast to
     * String, so the map built by jsonToMap must hold a string under the requested name.
     */
    public String getWidgetEndpointUrl(String name) {
        String url = (String) this.widgetEndpointUrls.get(name);
        if (url == null) {
            AppLog.error("ServerConfig", "getWidgetEndpointUrl: no corresponding endpoint url for service: " + name);
            return "";
        }
        return url;
    }

    public String getCurrencyOrigin() {
        return this.currencyOrigin;
    }

    public void setApiOrigin(String apiOrigin) {
        this.apiOrigin = apiOrigin;
    }

    public String getProduct() {
        return this.product;
    }

    public void setJsonRpc(String jsonRpc) {
        this.jsonRpc = jsonRpc;
    }

    public String getBeginPurchase() {
        return this.beginPurchase;
    }

    public void setCurrencyOrigin(String currencyOrigin) {
        this.currencyOrigin = currencyOrigin;
    }

    public String getPurchase() {
        return this.purchase;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getRalnevanOrigin() {
        return this.ralnevanOrigin;
    }

    public void setBeginPurchase(String beginPurchase) {
        this.beginPurchase = beginPurchase;
    }

    public String getNotes() {
        return this.notes;
    }

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }

    public String getFaq() {
        return this.faq;
    }

    public void setRalnevanOrigin(String ralnevanOrigin) {
        this.ralnevanOrigin = ralnevanOrigin;
    }

    public String getTrackingCookieKey() {
        return this.trackingCookieKey;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setTokushouhou(String tokushouhou) {
        this.tokushouhou = tokushouhou;
    }

    /**
     * Only the suffix of the cookie key decides the stage: "abc_P" and "abc_PS" give true, "abc_S"
     * gives false, and an empty key logs that the config is not ready and gives false.
     * TextUtils.isEmpty also treats a null key, set through setTrackingCookieKey(null), as empty.
     */
    public boolean isProductionStage() {
        if (TextUtils.isEmpty(this.trackingCookieKey)) {
            AppLog.error("ServerConfig", "isProductionStage: serverConfig is not ready");
            return false;
        } else if (this.trackingCookieKey.endsWith("_P") || this.trackingCookieKey.endsWith("_PS")) {
            return true;
        } else {
            return false;
        }
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setFaq(String faq) {
        this.faq = faq;
    }

    public void setTrackingCookieKey(String trackingCookieKey) {
        this.trackingCookieKey = trackingCookieKey;
    }
}
