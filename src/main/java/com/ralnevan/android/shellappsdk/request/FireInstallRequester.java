/*
 * Calls the store's fire-install endpoint with a GET, sending the session's refresh token as
 * client_id along with the tracking cookie and idfa, and reports whether a browser should be
 * launched. FireInstallParams gathers the query values, and requestFireInstall sends them with the
 * session's headers and the context's cookie store. FireInstallResult.fromJson reads
 * isLaunchBrowser and, only when that is true, trackingUrl. Outcomes reach FireInstallCallback the
 * way client-updates outcomes do: parsed bodies to onSuccess, JSON error bodies on status failures
 * to onError, everything else to onFailure.
 */
package com.ralnevan.android.shellappsdk.request;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.JsonUtils;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpStatusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FireInstallRequester {

    public interface FireInstallCallback {
        void onSuccess(FireInstallResult result);

        void onError(ErrorResponse error);

        void onFailure(Throwable error);
    }

    public static class FireInstallParams {
        private Map params;

        /**
         * Every key is put unconditionally, so a null trackingCookie or idfa still becomes a map
         * entry.
         */
        public FireInstallParams(RalnevanContext context, RalnevanSession session, String trackingCookie, String idfa) {
            params = new HashMap<String,String>();
            // client_id is filled from the session's refresh token value.
            params.put("client_id", session.getRefreshToken());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getApplicationInfo().getPackageName());
            params.put("tracking_cookie_in_app_webview", trackingCookie);
            params.put("idfa", idfa);
        }

        public Map getParams() {
            return params;
        }

    }

    public static class FireInstallResult {
        private boolean launchBrowser;
        private String trackingUrl;

        private FireInstallResult(boolean launchBrowser, String trackingUrl) {
            this.launchBrowser = launchBrowser;
            this.trackingUrl = trackingUrl;
        }

        public static FireInstallResult fromJson(RalnevanContext context, JSONObject json) throws JSONException {
            // trackingUrl is required only when the flag is true. For example,
            // {"isLaunchBrowser":false} gives a null URL, while {"isLaunchBrowser":true} without
            // trackingUrl makes getString throw, and the caller gets onFailure.
            boolean launchBrowser = JsonUtils.getBoolean(json, "isLaunchBrowser");
            String trackingUrl = null;
            if (launchBrowser) {
                trackingUrl = json.getString("trackingUrl");
            }
            return new FireInstallResult(launchBrowser, trackingUrl);
        }

        public boolean isLaunchBrowser() {
            return launchBrowser;
        }

        public String getTrackingUrl() {
            return trackingUrl;
        }

    }

    private RalnevanSession session;
    RalnevanContext context;

    public FireInstallRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestFireInstall(FireInstallParams params, final FireInstallCallback callback) {
        Uri.Builder uriBuilder = Uri.parse(session.getStore().getFireInstallApi()).buildUpon();
        ShellUtils.appendQueryParams(uriBuilder, params.getParams());
        String url = uriBuilder.toString();

        // Always a plain HttpClient; unlike the client-updates request, there is no switch on a
        // pending payload.
        HttpClient httpClient = new HttpClient();
        httpClient.setCookieStore(context.getHttpHelper());
        httpClient.setBaseUrl(url);

        HttpRequest httpRequest = ShellUtils.buildHttpHeaders(session, httpClient);
        httpRequest.setMethod("GET");

        AppLog.verbose("FireInstallRequester", "requesting: " + url);
        httpClient.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                AppLog.verbose("FireInstallRequester", "received: " + content);

                try {
                    JSONObject responseJson = new JSONObject(content);
                    // A JSONException from parsing or from fromJson is routed to onFailure.
                    FireInstallResult result = FireInstallResult.fromJson(context, responseJson);
                    callback.onSuccess(result);
                } catch (JSONException jsonException) {
                    callback.onFailure(jsonException);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                // Only status errors have their body inspected; this log line omits the body
                // content.
                if (error instanceof HttpStatusException) {
                    AppLog.verbose("FireInstallRequester", "received error: " + error + ", statusCode=" + ((HttpStatusException)error).getStatusCode());
                    try {
                        JSONObject json = new JSONObject(content);
                        Map map = ShellUtils.jsonToMap(json);
                        if (map.containsKey("error")) {
                            ErrorResponse errorResponse = new ErrorResponse(map);
                            callback.onError(errorResponse);
                        } else {
                            // Thrown inside the try so that a body without "error" falls into the
                            // catch with unparsable bodies, and the original HTTP error is
                            // reported.
                            throw new JSONException("error key is missing");
                        }
                    } catch (JSONException e) {
                        callback.onFailure(error);
                    }
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

}
