/*
 * Performs authorization without a dialog (prompt none) by sending GET requests itself and
 * following 302 responses by hand until a Location whose path ends in /android/redirect appears.
 * requestAuthorization starts the chain at the store's authorize URL with
 * ImmediateAuthorizationParams. Each intermediate redirect calls performRequest again with no
 * extra parameters. At the final redirect, the Location's query and fragment are merged into one
 * map: an "error" key gives onError, otherwise an ImmediateAuthorizationResult goes to onSuccess.
 * A success status, any status other than 302, a 302 without Location, or a transport error ends
 * in onFailure.
 */
package com.ralnevan.android.shellappsdk.request;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpStatusException;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ImmediateAuthorizationRequester {

    public interface ImmediateAuthorizationCallback {
        void onSuccess(ImmediateAuthorizationResult result);

        void onError(ErrorResponse error);

        void onFailure(Throwable error);
    }

    public static class ImmediateAuthorizationParams {
        private Map params;

        /**
         * Copies the caller's map, overwrites the SDK fields, sets prompt to none, and drops
         * client_origin_uri, as ConnectParams does apart from the prompt value.
         */
        private ImmediateAuthorizationParams(RalnevanContext context, Map params) {
            this.params = new HashMap(params);

            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.params.put("package", context.getApplicationInfo().getPackageName());
            this.params.put("prompt", "none");
            this.params.put("use_vc", "1");
            this.params.remove("client_origin_uri");
        }

        public static ImmediateAuthorizationParams fromJson(RalnevanContext context, JSONObject json) {
            Map map = ShellUtils.jsonToMap(json);
            return new ImmediateAuthorizationParams(context, map);
        }

        public Map getParams() {
            return params;
        }

    }

    public static class ImmediateAuthorizationResult {

        private Map params;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        private ImmediateAuthorizationResult(Map params, String code, String idToken, String accessToken, String sessionState) {
            // Keeps its own copy of the merged redirect parameters; getParams returns it
            // read-only.
            this.params = new HashMap(params);

            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        public static ImmediateAuthorizationResult fromMap(Map params) {
            String code = (String)params.get("code");
            String idToken = (String)params.get("id_token");
            String accessToken = (String)params.get("access_token");
            String sessionState = (String)params.get("session_state");

            return new ImmediateAuthorizationResult(params, code, idToken, accessToken, sessionState);
        }

        public Map getParams() {
            return Collections.unmodifiableMap(params);
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getSessionState() {
            return sessionState;
        }
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public ImmediateAuthorizationRequester(final RalnevanContext context, final RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    // Redirects are not followed automatically; each 302 is requested again here.
    final void performRequest(String url, Map queryParams, final ImmediateAuthorizationCallback callback) {
        HttpClient httpClient = new HttpClient();
        httpClient.setCookieStore(context.getHttpHelper());
        httpClient.setBaseUrl(url);

        HttpRequest httpRequest = ShellUtils.buildHttpHeaders(session, httpClient);
        // Automatic redirects are off so that a 302 reaches onFailure with its headers, where the
        // Location is inspected.
        httpRequest.setFollowRedirects(false);
        httpRequest.setMethod("GET");

        // Parameters are added through addParam only on the first request; follow-up requests pass
        // null and use the Location URL as given.
        if (queryParams != null) {
            for (Object entryObject : queryParams.entrySet()) {
                Map.Entry entry = (Map.Entry)entryObject;
                httpRequest.addParam((String)entry.getKey(), (String)entry.getValue());
            }
        }

        AppLog.verbose("ImmediateAuthorizationRequester", "requesting: " + url + " with queryParams: " + httpRequest.getParams());
        httpClient.execute(httpRequest, new ResponseHandler() {
            private boolean isRedirectUrl(String url) {
                Uri uri = Uri.parse(url);
                return uri.getPath().endsWith("/android/redirect");
            }

            // Fragment pairs are added after query pairs, so a duplicated key takes the fragment's
            // value: "?state=a#state=b" gives state=b.
            private Map extractParams(String redirectUrl) {
                Uri uri = Uri.parse(redirectUrl);
                Map params = new HashMap();

                if (uri.getEncodedQuery() != null) {
                    params.putAll(ShellUtils.parseNameValuePairs(uri.getEncodedQuery()));
                }
                if (uri.getEncodedFragment() != null) {
                    params.putAll(ShellUtils.parseNameValuePairs(uri.getEncodedFragment()));
                }

                return params;
            }

            @Override
            public void onSuccess(String content, int statusCode) {
                super.onSuccess(content);
                AppLog.verbose("ImmediateAuthorizationRequester", "received: " + content);
                ProtocolException exception = new ProtocolException("unexpected response code: " + statusCode);

                callback.onFailure(exception);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                AppLog.verbose("ImmediateAuthorizationRequester", "received error: " + error + ", content: " + content);

                if (error instanceof HttpStatusException) {
                    int statusCode = ((HttpStatusException)error).getStatusCode();
                    Map headers = ((HttpStatusException)error).getHeaders();
                    // Only 302 continues the chain; other redirect codes such as 301 or 303 end in
                    // onFailure.
                    if (statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                        ProtocolException exception = new ProtocolException("unexpected response code: " + statusCode);
                        callback.onFailure(exception);
                    } else {
                        // The Location header is read as a list, and its last value is the one
                        // used.
                        String location = ShellUtils.lastElement((List)headers.get("Location"));
                        if (location == null) {
                            ProtocolException exception = new ProtocolException("Location header is missing");
                            callback.onFailure(exception);
                        } else if (location != null) {
                            // Query and fragment may carry tokens, so they are left out of the log.
                            AppLog.verbose("ImmediateAuthorizationRequester", "received redirect URL: " + location.split("[?#]", 2)[0]);
                            if (!isRedirectUrl(location)) {
                                // The redirect target is requested again with the same callback,
                                // so the result arrives from the innermost request.
                                performRequest(location, null, callback);
                            }
                            else {
                                // NOTE: Treat emulated redirect like the standard authorization flow.
                                Map params = extractParams(location);
                                // The final redirect is treated like a standard authorization
                                // response: an "error" key means onError, otherwise its parameters
                                // form the result.
                                if (params.containsKey("error")) {
                                    ErrorResponse response = new ErrorResponse(params);
                                    callback.onError(response);
                                }
                                else {
                                    ImmediateAuthorizationResult result = ImmediateAuthorizationResult.fromMap(params);
                                    callback.onSuccess(result);
                                }
                            }
                        } else {
                            ProtocolException exception = new ProtocolException("Location header has no value");
                            callback.onFailure(exception);
                        }
                    }
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void requestAuthorization(ImmediateAuthorizationParams params, final ImmediateAuthorizationCallback callback) {
        // Entry point: the first hop goes to the store's authorize URL with the prepared
        // parameters.
        performRequest(session.getStore().getAuthorize(), params.getParams(), callback);
    }

}
