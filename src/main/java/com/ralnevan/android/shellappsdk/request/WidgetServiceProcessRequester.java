/*
 * Shows a widget service page in a web-view dialog and reports its outcome. The params' service
 * entry picks the route. user_upgrade loads the configured upgrade URL and waits for a redirect to
 * its callback path, whose query becomes the result. Any other service loads that service's widget
 * endpoint and waits for a JavaScript bridge message instead. Both routes share buildUrl for the
 * query string and a cancel listener that reports a user_canceled error.
 */
package com.ralnevan.android.shellappsdk.request;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.DefaultWebViewListener;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetServiceProcessRequester {
    private RalnevanContext context;
    RalnevanSession session;

    public WidgetServiceProcessRequester(final RalnevanContext context, final RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Copies the map so that removing service doesn't change the caller's params, which
     * showWidgetServiceDialog still reads. Expects a String under service. For example, {service:
     * user_upgrade, x: 1} yields x, sdk_name, sdk_version and package as query parameters, while
     * other services get no package.
     */
    private String buildUrl(Uri.Builder builder, Map params) {
        Map requestParams = new HashMap(params);
        requestParams.remove("service");
        requestParams.put("sdk_name", "ralnevan-shellapp-sdk-android");
        requestParams.put("sdk_version", UserAgentConfig.getInstance().getVersion());
        // Reads service from the original map, because it was removed from the copy.
        if (((String) params.get("service")).equals("user_upgrade")) {
            requestParams.put("package", context.getApplicationInfo().getPackageName());
        }
        ShellUtils.appendQueryParams(builder, requestParams);
        return builder.toString();
    }

    public void showWidgetServiceDialog(Activity parent, WidgetServiceParams params,
            final WidgetServiceProcessCallback callback) {
        if (parent.isFinishing()) {
            AppLog.error("WidgetServiceProcessRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        final WidgetDialog dialog = new WidgetDialog(parent, context);
        dialog.clearHistory();
        dialog.setUserAgent(session.getUserAgent());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancel wraps the error under extra, unlike the other error paths, so onError
                // receivers must look there for user_canceled.
                JSONObject json = new JSONObject();
                JSONObject param = new JSONObject();
                try {
                    json.put("error", "user_canceled");
                    json.put("error_description", "canceled");
                    param.put("extra", json);
                } catch (JSONException e) {
                    AppLog.error("WidgetServiceProcessRequester", "Failed to create cancel error response", e);
                }
                WidgetServiceErrorResult result = WidgetServiceErrorResult.create(param);
                callback.onError(result);
            }
        });

        Map requestParams = params.getParams();
        Uri.Builder uri;
        String service = (String) requestParams.get("service");
        final ServerConfig config = session.getStore();
        // user_upgrade is the only service answered through a redirect URI; every other value is
        // looked up as a widget endpoint by name.
        if (service.equals("user_upgrade")) {
            AppLog.debug("WidgetServiceProcessRequester", "service is user_upgrade, so access to ralnevan connect (not widget)");
            uri = Uri.parse(config.getUserUpgrade()).buildUpon();
            dialog.loadUrl(buildUrl(uri, requestParams), new DefaultWebViewListener() {
                @Override
                public boolean shouldOverrideUrl(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    boolean handled = false;
                    // The refresh token is passed to isRalnevanUri along with the URI; only
                    // matching URIs are examined further.
                    if (ShellUtils.isRalnevanUri(session.getRefreshToken(), uri)) {
                        // Check the path, handle the response
                        String path = uri.getPath();
                        // handled is true only for this path; all other URLs return false.
                        if ("/user_upgrade_response_callback".equals(path)) {
                            handled = true;

                            // Dismiss the dialog
                            dialog.dismiss();
                            AppLog.debug("WidgetServiceProcessRequester", "got response via Custom URI, path = " + uri.toString());
                            Map<String, String> map = ShellUtils.parseNameValuePairs(uri.getEncodedQuery());
                            AppLog.debug("WidgetServiceProcessRequester", "response params = " + map.toString());
                            // Query pairs are converted back to JSON so both routes deliver
                            // JSONObject payloads; for example, ?error=denied goes to onError as
                            // {"error":"denied"}.
                            if (map.containsKey("error")) {
                                WidgetServiceErrorResult errResult = new WidgetServiceErrorResult(ShellUtils.mapToJson(map));
                                callback.onError(errResult);
                            } else {
                                WidgetServiceResult result = new WidgetServiceResult(ShellUtils.mapToJson(map));
                                callback.onSuccess(result);
                            }
                        }
                    }
                    return handled;
                }
            });
        } else {
            uri = Uri.parse(config.getWidgetEndpointUrl(service)).buildUpon();
            // Requires the dialog's web view to be a JSBridgingWebView so its bridge can carry the
            // page's result.
            final JSBridge jsBridge = ((JSBridgingWebView) dialog.getWebView()).getJSBridge();
            jsBridge.subscribe("ralnevan.ui.invokeWidgetServiceCallback", new JSBridgeCallback() {
                @Override
                public void handleMessage(String methodName, JSONObject json, JSBridgeResponse response) {
                    // The page's message is passed through unchanged; an error key at its top
                    // level selects onError.
                    if (json.has("error")) {
                        WidgetServiceErrorResult errResult = WidgetServiceErrorResult.create(json);
                        callback.onError(errResult);
                    } else {
                        WidgetServiceResult result = WidgetServiceResult.create(json);
                        callback.onSuccess(result);

                    }
                    // The subscription is removed once the first message has been delivered, and
                    // then the dialog is closed.
                    jsBridge.unsubscribe("ralnevan.ui.invokeWidgetServiceCallback");
                    dialog.dismiss();
                }
            });
            // Loaded without a URL listener; this route's result comes only through the bridge
            // subscription above.
            dialog.loadUrl(buildUrl(uri, requestParams));
        }

        // Shown for both routes once the listeners are registered.
        dialog.show();
    }
}
