/*
 * Sends a GET to the store's client-updates endpoint, with the app's event, SDK, package, build
 * and OS versions as query parameters, and turns the reply into a ClientUpdatesResponse handed to
 * ClientUpdatesCallback. A caller builds ClientUpdatesParams from the context and an event, then
 * passes it to requestUpdates on a requester that holds the context and session. A success body
 * that parses as JSON goes to onSuccess. An HTTP status error whose JSON body has an "error" key
 * goes to onError. Other failures, including unparsable bodies, go to onFailure. The session's
 * pending payload decides which HTTP client class sends the request.
 */
package com.ralnevan.android.shellappsdk.request;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.network.RalnevanHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.DeviceInfo;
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

public class ClientUpdatesRequester {

    /**
     * Receives the outcome of requestUpdates. onSuccess gets a parsed response, and onError gets a
     * server error body that has an "error" key. onFailure gets transport errors, unparsable
     * success bodies, and status errors whose body is not JSON or lacks "error".
     */
    public interface ClientUpdatesCallback {
        void onSuccess(ClientUpdatesResponse result);

        void onError(ErrorResponse error);

        void onFailure(Throwable error);
    }

    public static class ClientUpdatesParams {
        /**
         * A raw Map holding String keys and values; requestUpdates appends each entry to the URL
         * as a query parameter.
         */
        private Map params;

        public ClientUpdatesParams(RalnevanContext context, RalnevanNotification.Event event) {
            params = new HashMap<String,String>();
            
            // The notification event decides the "event" value; the remaining entries describe the
            // SDK and the host app.
            params.put("event", event.getValue());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", context.getApplicationInfo().getPackageName());
            params.put("build_version", context.getApplicationInfo().getVersionName());
            params.put("os_version", getOsVersion());
        }

        /**
         * Returns the OS version, with ".0" appended when it has only two components.
         */
        private String getOsVersion() {
            String osVersion = DeviceInfo.getOsVersion();
            // Only a two-part version is padded: "8.1" becomes "8.1.0", while "10" (one part) and
            // "9.0.1" (three parts) pass through unchanged.
            if (osVersion.split("\\.").length == 2) {
                osVersion = osVersion + ".0";
            }
            return osVersion;
        }

        /**
         * Returns the live map rather than a copy, so entries a caller adds here are also sent
         * with the request.
         */
        public Map getParams() {
            return params;
        }

    }

    /**
     * Fields keep Java defaults (false, 0, null) when the "client" or "user" object is absent.
     * When an object is present but a key is missing, strings fall back to "" and intervals to 0.
     */
    public static class ClientUpdatesResponse {
        private boolean updateAvailable;
        private boolean updateRequired;
        private String updateMessage;
        private String updateUrl;
        private long updateAppealInterval;
        private String latestBuildVersion;
        private boolean upgradeAppealRequired;
        private long upgradeAppealInterval;
        private String upgradeAppealMessage;
        private boolean purchasedCoin;

        /**
         * Private so instances come only from fromJson.
         */
        private ClientUpdatesResponse() {}

        /**
         * Creates a ClientUpdatesResponse from the server's JSON response.
         */
        public static ClientUpdatesResponse fromJson(RalnevanContext context, JSONObject json) throws JSONException {
            ClientUpdatesResponse result = new ClientUpdatesResponse();

            // optJSONObject yields null both for a missing key and for a non-object value, and
            // either case skips the whole block.
            JSONObject client = json.optJSONObject("client");
            if (client != null) {
                // This flag goes through JsonUtils.getBoolean, while updateRequired uses
                // optBoolean with an explicit false fallback. A JSONException from here leaves
                // fromJson, and requestUpdates reports it through onFailure.
                result.updateAvailable = JsonUtils.getBoolean(client, "updateAvailabled");
                result.updateRequired = JsonUtils.optBoolean(client, "updateRequired", false);
                result.updateMessage = client.optString("updateMessage", "");
                result.updateUrl = client.optString("updateUrl", "");
                result.updateAppealInterval = client.optLong("updateAppealInterval", 0L);
                result.latestBuildVersion = client.optString("latestBuildVersion", "");
            }

            JSONObject user = json.optJSONObject("user");
            if (user != null) {
                // As with the client block, this flag goes through getBoolean, and any
                // JSONException it raises propagates to the caller.
                result.upgradeAppealRequired = JsonUtils.getBoolean(user, "upgradeAppealRequired");
                result.upgradeAppealInterval = user.optLong("upgradeAppealInterval", 0L);
                result.upgradeAppealMessage = user.optString("upgradeAppealMessage", "");
                result.purchasedCoin = JsonUtils.optBoolean(user, "isPurchasedCoin", false);
            }
            return result;
        }

        public boolean getUpdateAvailable() {
            return updateAvailable;
        }

        public boolean getUpdateRequired() {
            return updateRequired;
        }

        public String getUpdateMessage() {
            return updateMessage;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }

        public long getUpdateAppealInterval() {
            return updateAppealInterval;
        }

        public String getLatestBuildVersion() {
            return latestBuildVersion;
        }

        public boolean getUpgradeAppealRequired() {
            return upgradeAppealRequired;
        }

        public long getUpgradeAppealInterval() {
            return upgradeAppealInterval;
        }

        public String getUpgradeAppealMessage() {
            return upgradeAppealMessage;
        }

    }

    private RalnevanSession session;
    RalnevanContext context;

    public ClientUpdatesRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * The result is reported only through the callback, from the response handler; nothing is
     * returned.
     */
    public void requestUpdates(ClientUpdatesParams updatesParams, final ClientUpdatesCallback callback) {
        // The store supplies the base URL, and the parameters are added to it before the client is
        // configured.
        Uri.Builder uriBuilder = Uri.parse(session.getStore().getClientUpdatesApi()).buildUpon();
        ShellUtils.appendQueryParams(uriBuilder, updatesParams.getParams());
        String url = uriBuilder.toString();

        HttpClient httpClient;
        // Only this requester switches to RalnevanHttpClient, and only while the session holds a
        // pending payload.
        if (session.getPendingPayload() != null) {
            httpClient = new RalnevanHttpClient(2, session.getPendingPayload());
        } else {
            httpClient = new HttpClient();
        }
        // Cookies come from the context's HTTP helper, so this request shares cookie state with
        // the other requesters built on the same context.
        httpClient.setCookieStore(context.getHttpHelper());
        httpClient.setBaseUrl(url);

        // Session-dependent headers are built by ShellUtils on a new request bound to this client;
        // the method is then forced to GET.
        HttpRequest httpRequest = ShellUtils.buildHttpHeaders(session, httpClient);
        httpRequest.setMethod("GET");

        AppLog.verbose("ClientUpdatesRequester", "requesting: " + url);
        httpClient.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                AppLog.verbose("ClientUpdatesRequester", "received: " + content);

                try {
                    JSONObject responseJson = new JSONObject(content);
                    // A JSONException from either the JSONObject constructor or fromJson ends in
                    // onFailure instead of onSuccess.
                    ClientUpdatesResponse response = ClientUpdatesResponse.fromJson(context, responseJson);
                    callback.onSuccess(response);
                } catch (JSONException jsonException) {
                    callback.onFailure(jsonException);
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                // Only HTTP status errors carry a server body worth parsing; other throwables go
                // straight to onFailure.
                if (error instanceof HttpStatusException) {
                    AppLog.verbose("ClientUpdatesRequester", "received error: " + error + ", statusCode=" + ((HttpStatusException)error).getStatusCode() + ", content=" + content);
                    try {
                        JSONObject json = new JSONObject(content);
                        Map map = ShellUtils.jsonToMap(json);
                        if (map.containsKey("error")) {
                            ErrorResponse errorResponse = new ErrorResponse(map);
                            callback.onError(errorResponse);
                        } else {
                            // The exception is thrown inside the try so that a JSON body without
                            // "error" takes the same catch path as an unparsable body.
                            throw new JSONException("error key is missing");
                        }
                    } catch (JSONException e) {
                        // The original HTTP error is passed on, not the JSONException, so the
                        // caller still sees the status code.
                        callback.onFailure(error);
                    }
                } else {
                    callback.onFailure(error);
                }

            }
        });

    }

}
