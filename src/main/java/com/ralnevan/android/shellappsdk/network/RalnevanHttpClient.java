/*
 * Sends authorized requests through the shell HttpClient and builds JSON-RPC 2.0 POST calls on top
 * of it. execute adds an Authorization header from getAuthorizationHeader and an Accept-Language
 * header, then delegates to the parent. requestJsonRpc wraps the caller's handler so the JSON-RPC
 * envelope is unwrapped into its result or error. The token sits in a mutable field, so each
 * request uses whatever token is set when execute runs.
 */
package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import java.util.Date;
import java.util.Locale;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around the shell HttpClient that adds the authorization header and
 * the language of the system to the headers of every request.
 * Only OAuth version 2 (Bearer header) is implemented.
 */
public class RalnevanHttpClient extends HttpClient {

    /**
     * Defaults to true; when false, execute throws before anything is sent.
     */
    private boolean oauth2Enabled = true;

    // OAuth version; decides which authorization header is used
    private int oauthVersion;

    private String accessToken;

    public RalnevanHttpClient(final int oauthVersion) {
        super();
        this.oauthVersion = oauthVersion;
    }

    /**
     * Only valid with version 2. Any other version throws IllegalArgumentException after the
     * one-argument constructor has already stored it.
     */
    public RalnevanHttpClient(final int oauthVersion, final String accessToken) {
        this(oauthVersion);
        if (oauthVersion != 2) {
            throw new IllegalArgumentException("This constructor is for V2.");
        }
        this.setAccessToken(accessToken);
        this.setOauth2Enabled(true);
    }

    private String getAccessToken(final HttpRequest httpRequest) {
        return this.accessToken;
    }

    /**
     * Version 2 gives "Bearer " plus the token and version 1 throws. Any other version is
     * rewritten to 1 before throwing, so later calls also fail, now as version 1.
     */
    public String getAuthorizationHeader(final HttpRequest httpRequest) {
        if (this.oauthVersion == 2) {
            return "Bearer " + getAccessToken(httpRequest);
        } else if (this.oauthVersion == 1) {
            throw new RuntimeException("Not implemented.");
        } else {
            AppLog.error(RalnevanHttpClient.class.getSimpleName(), "Unimplemented oauth version used: " + this.oauthVersion + ". Default to v1");
            this.oauthVersion = 1;
            throw new RuntimeException("Not implemented.");
        }
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void requestJsonRpc(HttpRequest request, String method, JSONObject params, final RalnevanJsonHttpResponseHandler handler) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("jsonrpc", "2.0");
            requestBody.put("method", method);
            // The id is the current time in whole seconds as a string; for example 12345678 ms
            // gives "12345", so two calls within the same second share an id.
            requestBody.put("id", Long.toString(new Date().getTime() / 1000));
            requestBody.put("params", params);

            request.addHeader("Content-type", "application/json; charset=utf-8");
            request.setBody(requestBody.toString());
            request.setMethod("POST");

            AppLog.verbose(RalnevanHttpClient.class.getSimpleName(), "requestBody - " + requestBody.toString());

            // The parent already turns error-flagged bodies into onApiError; this wrapper reshapes
            // what the parent treats as unexpected objects, which for JSON-RPC is the normal
            // envelope.
            execute(request, new RalnevanJsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    // The parent's onFinish forwards only if its own private handler is
                    // finishable; the caller's handler is notified after it.
                    super.onFinish();
                    handler.onFinish();
                }

                @Override
                public void onApiError(final RalnevanError error, final JSONObject object) {
                    handler.onApiError(error, object);
                }

                @Override
                public void onUnexpectedObject(final JSONObject json) {
                    // A JSON null result passes null and an object result passes just that object.
                    // Any other result value, such as a number, string or array, passes the whole
                    // envelope, so callers must check which one they got.
                    if (json.has("result")) {
                        if (json.isNull("result")) {
                            handler.onUnexpectedObject(null);
                        } else {
                            final JSONObject result = json.optJSONObject("result");
                            if (result != null) {
                                handler.onUnexpectedObject(result);
                            } else {
                                handler.onUnexpectedObject(json);
                            }
                        }

                    } else if (json.has("error")) {
                        // An error object gets here because the parent's isErrorResponse cannot
                        // read it as a boolean and returns false. onErrorResponse then maps its
                        // code to a status.
                        AppLog.debug(RalnevanHttpClient.class.getSimpleName(), "The request returns some error:" + json.optString("error"));
                        handler.onErrorResponse(json);
                    } else {
                        // Neither result nor error present: reported as an API error with code 0
                        // and no JSON.
                        handler.onApiError(
                                new RalnevanError(
                                        0,
                                        "no result"
                                ),
                                null
                        );
                    }
                }
            });

        } catch (JSONException e) {
            // The body failed to build, so the request is never sent and the caller gets a
            // bad-request error instead.
            handler.onApiError(
                    new RalnevanError(
                            ErrorMap.BAD_REQUEST,
                            e
                    ),
                    null
            );
        }

    }

    @Override
    public void execute(HttpRequest request, ResponseHandler responseHandler) {
        if (!oauth2Enabled) {
            throw new RuntimeException("Not implemented.");
        }

        // Built for each request, so a token changed with setAccessToken applies to the next call;
        // versions other than 2 throw here before the request is sent.
        final String authHeader = getAuthorizationHeader(request);
        request.addHeader("Authorization", authHeader);
        AppLog.debug(RalnevanHttpClient.class.getSimpleName(), "Authorization Header: <redacted>");

        // Only the language code is sent; for example a default of ja_JP yields "ja". An empty
        // language, as with the root locale, falls back to "en".
        String locale = Locale.getDefault().getLanguage();

        AppLog.debug(RalnevanHttpClient.class.getSimpleName(), "RalnevanHttpClient - Using locale: " + locale);

        if (locale.length() == 0) {
            locale = "en";
            AppLog.error(RalnevanHttpClient.class.getSimpleName(), "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
        }

        request.addHeader("Accept-Language", locale);

        super.execute(request, responseHandler);
    }

    public void setOauth2Enabled(boolean b) {
        this.oauth2Enabled = b;
    }
}
