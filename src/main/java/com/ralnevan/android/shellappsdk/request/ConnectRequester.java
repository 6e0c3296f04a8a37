/*
 * Runs the interactive authorization step in a WidgetDialog: the store's authorize URL with
 * ConnectParams appended is loaded in a web view. The flow ends when the page navigates to the
 * session's authorization_response_callback path. The query of that callback URL is parsed, and an
 * "error" key produces an ErrorResponse for onError; otherwise a ConnectResult goes to onSuccess.
 * Cancelling the dialog reports a user_canceled error, and a finishing activity fails at once
 * through onFailure.
 */
package com.ralnevan.android.shellappsdk.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.DefaultWebViewListener;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectRequester {

    public interface ConnectCallback {
        void onSuccess(ConnectResult result);

        void onError(ErrorResponse error);

        void onFailure(Throwable error);
    }

    /**
     * Built only through fromJson. Fixed SDK fields overwrite any caller values with the same
     * keys, and prompt is set to consent, whereas ImmediateAuthorizationRequester sends none.
     */
    public static class ConnectParams {
        private Map params;

        private ConnectParams(RalnevanContext context, Map params) {
            // The incoming map is copied before it is changed, so the map from jsonToMap is not
            // modified.
            this.params = new HashMap(params);

            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.params.put("package", context.getApplicationInfo().getPackageName());
            this.params.put("prompt", "consent");
            this.params.put("use_vc", "1");
            // Removed after the puts, so a client_origin_uri supplied in the JSON never reaches
            // the authorize URL.
            this.params.remove("client_origin_uri");
        }

        public static ConnectParams fromJson(RalnevanContext context, JSONObject json) {
            Map map = ShellUtils.jsonToMap(json);
            return new ConnectParams(context, map);
        }

        public Map getParams() {
            return params;
        }

    }

    public static class ConnectResult {

        private Map params;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        private ConnectResult(Map params, String code, String idToken, String accessToken, String sessionState) {
            // Keeps its own copy; getParams exposes it only as a read-only view.
            this.params = new HashMap(params);

            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        public static ConnectResult fromMap(Map params) {
            // Absent keys yield null. A present value that is not a String would throw
            // ClassCastException from the cast.
            String code = (String)params.get("code");
            String idToken = (String)params.get("id_token");
            String accessToken = (String)params.get("access_token");
            String sessionState = (String)params.get("session_state");

            return new ConnectResult(params, code, idToken, accessToken, sessionState);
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

    RalnevanSession session;
    private RalnevanContext context;

    public ConnectRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestConnect(Activity activity, ConnectParams params, final ConnectCallback callback) {
        // Checked before any dialog is built, so a finishing activity gets an immediate onFailure
        // and no UI.
        if (activity.isFinishing()) {
            AppLog.error("ConnectRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        Uri.Builder uriBuilder = Uri.parse(session.getStore().getAuthorize()).buildUpon();
        ShellUtils.appendQueryParams(uriBuilder, params.getParams());

        final WidgetDialog dialog = new WidgetDialog(activity, context);
        dialog.clearHistory();
        dialog.setUserAgent(session.getUserAgent());
        // Cancelling the dialog is reported as an error response, not as a failure. If building
        // the JSON fails, the warning is only logged and the ErrorResponse is built from whatever
        // keys were set.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface unused) {
                JSONObject json = new JSONObject();
                try {
                    json.put("error", "user_canceled");
                    json.put("error_description", "canceled");
                }
                catch (JSONException e) {
                    AppLog.warn("ConnectRequester", "Failed to create cancel error response", e);
                }
                ErrorResponse response = new ErrorResponse(ShellUtils.jsonToMap(json));
                callback.onError(response);
            }
        });

        // Returning true stops the web view from loading the callback URL; returning false lets
        // every other navigation load normally.
        DefaultWebViewListener listener = new DefaultWebViewListener() {
            @Override
            public boolean shouldOverrideUrl(WebView dontUse, String url) {
                Uri uri = Uri.parse(url);

                // Both conditions must hold: the URI must pass ShellUtils.isRalnevanUri for the
                // session's refresh token, and its path must equal the callback path exactly.
                if (ShellUtils.isRalnevanUri(session.getRefreshToken(), uri) && "/authorization_response_callback".equals(uri.getPath())) {
                    // The dialog is dismissed before either callback runs, so callbacks see it
                    // closed.
                    dialog.dismiss();
                    // Only the query string is read here; any fragment on the callback URL is
                    // ignored.
                    Map map = ShellUtils.parseNameValuePairs(uri.getEncodedQuery());
                    if (map.containsKey("error")) {
                        ErrorResponse response = new ErrorResponse(map);
                        callback.onError(response);
                    } else {
                        ConnectResult result = ConnectResult.fromMap(map);
                        callback.onSuccess(result);
                    }
                    return true;
                }
                return false;
            }
        };

        // The listener is attached when the URL is loaded, and the dialog is shown afterwards.
        dialog.loadUrl(uriBuilder.toString(), listener);
        dialog.show();

    }

}
