/*
 * Runs logout in a web dialog. The logout URL from the session store gets the request's parameters
 * appended as a query, and a WidgetDialog with the session's user agent loads it. The flow ends in
 * one of three ways: onFailure if the activity is already finishing, onError when the user cancels
 * the dialog, or onError or onSuccess when the page navigates to the callback URL, whose query
 * decides which.
 */
package com.ralnevan.android.shellappsdk.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.DefaultWebViewListener;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class LogoutRequester {
    private RalnevanContext context;
    RalnevanSession session;

    public LogoutRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void logout(Activity activity, LogoutRequest logoutRequest, final LogoutCallback callback) {
        // A dialog cannot be shown for a finishing activity, so the caller gets onFailure and no
        // dialog is created.
        if (activity.isFinishing()) {
            AppLog.error("LogoutRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        Uri.Builder uriBuilder = Uri.parse(session.getStore().getLogout()).buildUpon();
        ShellUtils.appendQueryParams(uriBuilder, logoutRequest.getParams());
        final WidgetDialog dialog = new WidgetDialog(activity, context);
        dialog.clearHistory();
        dialog.setUserAgent(session.getUserAgent());
        // Cancelling the dialog, for example with the back key, reports a synthetic error with
        // error=user_canceled and error_description=canceled, in the same map form as server
        // errors.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                JSONObject json = new JSONObject();
                try {
                    json.put("error", "user_canceled");
                    json.put("error_description", "canceled");
                } catch (JSONException e) {
                    AppLog.warn("LogoutRequester", "Failed to create cancel error response", e);
                }

                Map<String, String> params = ShellUtils.jsonToMap(json);
                ErrorResponse errorResponse = new ErrorResponse(params);
                callback.onError(errorResponse);
            }
        });
        dialog.loadUrl(uriBuilder.toString(), new DefaultWebViewListener() {
            @Override
            public boolean shouldOverrideUrl(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Only a Ralnevan URI, checked against the refresh token, with the callback path
                // ends the flow. Any other URL returns false and loads normally.
                if (ShellUtils.isRalnevanUri(session.getRefreshToken(), uri)
                    && "/logout_response_callback".equals(uri.getPath())) {
                    // The dialog closes before the caller handles the result. Dismiss, unlike
                    // cancel, does not fire the cancel listener, so no user_canceled error
                    // follows.
                    dialog.dismiss();
                    Map<String, String> params = ShellUtils.parseNameValuePairs(uri.getEncodedQuery());
                    // Any error key routes to onError. For example, a query of error=access_denied
                    // gives onError, while state=x gives onSuccess with the map {state=x}.
                    if (params.containsKey("error")) {
                        ErrorResponse errorResponse = new ErrorResponse(params);
                        callback.onError(errorResponse);
                    } else {
                        LogoutResponse logoutResponse = LogoutResponse.create(params);
                        callback.onSuccess(logoutResponse);
                    }
                    // Returning true stops the WebView from loading the callback URL itself.
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }
}
