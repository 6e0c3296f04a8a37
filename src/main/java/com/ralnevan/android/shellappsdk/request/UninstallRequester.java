/*
 * Shows the uninstall page in a web-view dialog and reports how it ends. The URL is the session's
 * configured uninstall address with every UninstallParams entry appended as a query parameter. The
 * dialog watches navigation, and a redirect to the callback path dismisses it and turns the query
 * string into an error or a result. Cancelling the dialog reports a user_canceled error instead.
 */
package com.ralnevan.android.shellappsdk.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.widget.DefaultWebViewListener;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UninstallRequester {
    RalnevanSession session;
    private RalnevanContext context;

    public UninstallRequester(final RalnevanContext context, final RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void showUninstallDialog(Activity parent, UninstallParams params,
            final UninstallCallback callback) {
        // A finishing activity can't host the dialog, so the failure goes to onFailure and nothing
        // is shown.
        if (parent.isFinishing()) {
            AppLog.error("UninstallRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }
        ServerConfig config = session.getStore();
        Uri.Builder uri = Uri.parse(config.getUninstall()).buildUpon();
        // Every entry of the params map becomes a query parameter on the configured uninstall URL.
        ShellUtils.appendQueryParams(uri, params.getParams());

        final WidgetDialog dialog = new WidgetDialog(parent, context);
        dialog.setUserAgent(session.getUserAgent());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Built in the same error shape the server uses, so a cancel reaches onError as
                // {error: user_canceled, error_description: canceled}.
                JSONObject json = new JSONObject();
                try {
                    json.put("error", "user_canceled");
                    json.put("error_description", "canceled");
                } catch (JSONException e) {
                    AppLog.error("UninstallRequester", "Failed to create cancel error response", e);
                }
                ErrorResponse response = new ErrorResponse(ShellUtils.jsonToMap(json));
                callback.onError(response);
            }
        });
        dialog.loadUrl(uri.toString(), new DefaultWebViewListener() {
            @Override
            public boolean shouldOverrideUrl(WebView view, String url) {
                // handled becomes true only for the callback path; every other navigation,
                // including other matching URIs, returns false.
                Uri uri = Uri.parse(url);
                boolean handled = false;

                // Only Ralnevan callback URIs, checked against the refresh token, are intercepted;
                // all other URLs load normally.
                if (ShellUtils.isRalnevanUri(session.getRefreshToken(), uri)) {
                    // Check the path, handle the response
                    if ("/uninstall_response_callback".equals(uri.getPath())) {
                        handled = true;

                        // Dismiss the dialog
                        dialog.dismiss();

                        // Parse the result
                        Map<String, String> map = ShellUtils.parseNameValuePairs(uri.getEncodedQuery());
                        // A query such as ?error=access_denied&error_description=x goes to onError
                        // with those pairs; any query without an error key counts as success.
                        if (map.containsKey("error")) {
                            ErrorResponse response = new ErrorResponse(map);
                            callback.onError(response);
                            // Returns early so an error response never also produces a result.
                            return handled;
                        }

                        // Create a callback response
                        UninstallResult result = UninstallResult.create(map);
                        // UninstallResult copies the parsed pairs, so the result holds every query
                        // parameter of the callback URI.
                        callback.onSuccess(result);
                    }
                }

                return handled;
            }
        });
        // Nothing is displayed until here; the listeners above decide how the dialog ends.
        dialog.show();
    }
}
