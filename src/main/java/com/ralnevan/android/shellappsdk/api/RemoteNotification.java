package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.RalnevanHttpClient;
import com.ralnevan.android.shellappsdk.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.Base64Codec;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import jp.obtarel.nbpfshellappsdk.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote notification helper class
 * 
 */
public class RemoteNotification {

    /**
     * Both fields are set once in the constructor. Each request method reads the API URL from the
     * session store at call time, so a changed URL applies from the next call.
     */
    private RalnevanContext context;

    private RalnevanSession session;

    /**
     * Construct new {@link RemoteNotification} with context and session
     * 
     * @param context
     *            {@link RalnevanContext} to request the remote notification
     * @param session
     *            {@link RalnevanSession} to request the remote notification
     */
    public RemoteNotification(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Display status bar notification from intent payload
     * 
     * @param context
     *            the {@link android.content.Context} to show the notification
     * @param intent
     *            the notification intent containing the payload
     */
    public static void displayStatusBarNotification(Context context, Intent intent) {
        // Delegates to GcmIntentService, which builds and posts the notification from the intent.
        GcmIntentService.showNotification(context, intent);
    }

    /**
     * Gets the {@link RemoteNotificationPayload} from the given
     * intent.
     *
     * @param intent the intent carrying the payload in its extras
     * @return the remote notification payload built from the intent's extras
     */
    public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
        // The intent must carry extras. The payload constructor reads keys from this bundle
        // without checking it for null.
        Bundle data = intent.getExtras();

        return new RemoteNotificationPayload(data);
    }

    /**
     * Set the {@link RemoteNotificationClient} to the GcmIntentService
     * to process the custom remote notification client message
     *
     * @param client the custom method to process the message
     */
    public static void setRemoteNotificationClient(RemoteNotificationClient client) {
        // The client is passed to GcmIntentService through a static call, so it is not tied to any
        // RemoteNotification instance.
        GcmIntentService.setClient(client);
    }

    /**
     * Set the {@link RemoteNotificationListener} handler on the GcmIntentService
     *
     * @param listener the custom listener to process the status
     */
    public static void setRemoteNotificationListener(RemoteNotificationListener listener) {
        // As with the client, the listener is held by GcmIntentService rather than by this object.
        GcmIntentService.setListener(listener);
    }

    /**
     * Register your token string to Ralnevan so the token can be use to send
     * remote notification.
     * 
     * @param token
     *            the token string given by remote notification service
     *            (eg. GCM)
     * @param callback
     *            {@link UpdateTokenCallback} to be invoked
     */
    public void updateRemoteNotificationToken(String token, final UpdateTokenCallback callback) {
        String signingKey = Base64Codec.encode(context.getApplicationInfo().getSigningKey());
        String appId = context.getApplicationInfo().getApplicationId();
        RemoteNotificationToken info = new RemoteNotificationToken(token, signingKey, appId, "GCM");

        JSONObject request = new JSONObject();
        try {
            // App and user are named only by these literal selectors. No concrete id is put in the
            // request body.
            request.put("appId", "@app");
            request.put("userId", "@me");
            request.put("token", info.getToken());
            // Sent as true on every call. Callers have no way to choose another value.
            request.put("revokeAll", true);
        } catch (JSONException e) {
            // A JSON failure reports through the callback on the calling thread and returns before
            // any request is made.
            callback.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        String url = session.getStore().getJsonRpc();

        // A new client is built for each call, so no client state carries from one request to the
        // next.
        RalnevanHttpClient client = new RalnevanHttpClient(2, session.getPendingPayload());
        client.setCookieStore(context.getHttpHelper());
        client.setBaseUrl(url);

        // Runs after the cookie store and base URL are set, because the configured client is
        // passed in.
        HttpRequest httpRequest = ShellUtils.buildHttpHeaders(session, client);
        AppLog.verbose("RemoteNotification", "requesting: " + url);

        client.requestJsonRpc(httpRequest, "remotenotification.updateToken", request, new RalnevanJsonHttpResponseHandler() {

            @Override
            public void onUnexpectedObject(JSONObject response) {
                AppLog.debug("RemoteNotification", "updateRemoteNotificationToken response from server: " + response);
                callback.onSuccess();
            }

            @Override
            public void onApiError(RalnevanError error, JSONObject response) {
                AppLog.error("RemoteNotification", "updateRemoteNotificationToken - request failure: " + error);
                callback.onError(error);
            }
        });
    }

    /**
     * Get the remote notification status
     * 
     * @param callBack
     *            {@link RemoteNotification.OnGetRemoteNotificationsEnabledComplete} to be invoked
     *            with the result
     */
    public void getRemoteNotificationsEnabled(final RemoteNotification.OnGetRemoteNotificationsEnabledComplete callBack) {
        // The fields array asks for "state" only, which is the one key read from the reply.
        JSONObject request = new JSONObject();
        try {
            JSONArray fields = new JSONArray();
            fields.put("state");
            request.put("appId", "@app");
            request.put("userId", "@me");
            request.put("fields", fields);
        } catch (JSONException e) {
            callBack.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        String url = session.getStore().getJsonRpc();

        RalnevanHttpClient client = new RalnevanHttpClient(2, session.getPendingPayload());
        client.setCookieStore(context.getHttpHelper());
        client.setBaseUrl(url);

        HttpRequest httpRequest = ShellUtils.buildHttpHeaders(session, client);
        AppLog.verbose("RemoteNotification", "requesting: " + url);

        client.requestJsonRpc(httpRequest, "remotenotification.getConfig", request, new RalnevanJsonHttpResponseHandler() {

            @Override
            public void onUnexpectedObject(JSONObject response) {
                AppLog.debug("RemoteNotification", "getRemoteNotificationsEnabled response from server: " + response);
                try {
                    // getBoolean throws if "state" is missing or not a boolean, or a
                    // "true"/"false" string. That case is reported as an unexpected response
                    // rather than defaulting to false.
                    callBack.onSuccess(response.getBoolean("state"));
                } catch (JSONException e) {
                    callBack.onError(new RalnevanError(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
                }
            }

            @Override
            public void onApiError(RalnevanError error, JSONObject response) {
                AppLog.error("RemoteNotification", "getRemoteNotificationsEnabled - request failure: " + error);
                callBack.onError(error);
            }
        });
    }

    /**
     * Set the remote notification status
     * 
     * @param enable
     *            true to enable the remote notification, false otherwise
     * @param callBack
     *            {@link RemoteNotification.OnSetRemoteNotificationsEnabledComplete} to be invoked
     *            with the result
     */
    public void setRemoteNotificationsEnabled(boolean enable, final RemoteNotification.OnSetRemoteNotificationsEnabledComplete callBack) {
        JSONObject request = new JSONObject();
        try {
            JSONObject config = new JSONObject();
            // The flag is nested under "config", unlike the flat "fields" list used by getConfig.
            config.put("state", enable);
            request.put("appId", "@app");
            request.put("userId", "@me");
            request.put("config", config);
        } catch (JSONException e) {
            callBack.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
            return;
        }

        String url = session.getStore().getJsonRpc();

        RalnevanHttpClient client = new RalnevanHttpClient(2, session.getPendingPayload());
        client.setCookieStore(context.getHttpHelper());
        client.setBaseUrl(url);

        HttpRequest httpRequest = ShellUtils.buildHttpHeaders(session, client);
        AppLog.verbose("RemoteNotification", "requesting: " + url);

        client.requestJsonRpc(httpRequest, "remotenotification.updateConfig", request, new RalnevanJsonHttpResponseHandler() {

            @Override
            public void onUnexpectedObject(JSONObject response) {
                // The reply body is not inspected. Any successful response is passed on as
                // success.
                AppLog.debug("RemoteNotification", "setRemoteNotificationsEnabled response from server: " + response);
                callBack.onSuccess();
            }

            @Override
            public void onApiError(RalnevanError error, JSONObject response) {
                AppLog.error("RemoteNotification", "setRemoteNotificationsEnabled - request failure: " + error);
                callBack.onError(error);
            }
        });
    }

    /**
     * Asynchronous callback to be invoke on get remote notification enabled status {@link RemoteNotification#getRemoteNotificationsEnabled(RemoteNotification.OnGetRemoteNotificationsEnabledComplete)}
     *
     */
    public static interface OnGetRemoteNotificationsEnabledComplete {

        /**
         * Error callback
         * 
         * @param error
         *            error to be handle
         */
        void onError(RalnevanError error);

        /**
         * Success callback
         * 
         * @param enabled
         *            the enabled state, true if remote notification is enabled. false otherwise
         */
        void onSuccess(boolean enabled);
    }

    /**
     * Asynchronous callback to be invoke on set remote notification enabled status {@link RemoteNotification#setRemoteNotificationsEnabled(boolean, RemoteNotification.OnSetRemoteNotificationsEnabledComplete)}
     *
     */
    public static interface OnSetRemoteNotificationsEnabledComplete {

        /**
         * Success callback
         */
        void onSuccess();

        /**
         * Error callback
         * 
         * @param error
         *            error to be handle
         */
        void onError(RalnevanError error);
    }


}
