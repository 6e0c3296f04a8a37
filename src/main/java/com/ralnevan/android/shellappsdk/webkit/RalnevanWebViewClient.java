/*
 * A page asks the app for something by navigating to a bridge URL whose fragment holds JSON with
 * "method", "params" and an optional "id". shouldOverrideUrlLoading parses that URL, and
 * handleBridgeMessage hands the request to the JSBridge set by setBridge, together with a response
 * object. When the bridge submits that object, sendBridgeResponse calls back into the page with
 * the same id. Stored HTTP credentials are reused when the handler allows it; otherwise a dialog
 * collects them and saves them. Any load error replaces the page with a static HTML page whose
 * link reloads the failing URL.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnevan.android.shellappsdk.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes pages' "ralnevan-client-bridge" URLs to the JSBridge and returns results by running
 * JavaScript in the page. It also answers HTTP auth requests and replaces failed loads with a
 * local error page.
 */
public class RalnevanWebViewClient extends WebViewClient {

    /**
     * Set through setBridge, and it must be set before the first bridge URL arrives, because
     * handleBridgeMessage calls publish on it without a null check.
     */
    private JSBridge bridge;

    /**
     * Returns null when the scheme differs, the URL has no fragment, or the fragment is not a JSON
     * object, so a null result means "load normally". For example, a URL with the bridge scheme
     * and the fragment {"method":"m","params":{}} yields that object.
     */
    private JSONObject parseBridgeMessage(String url) {
        JSONObject result = null;

        Uri uri = Uri.parse(url);

        // check if this is a Ralnevan client bridge message
        if ("ralnevan-client-bridge".equals(uri.getScheme())) {
            try {
                String message = uri.getFragment();
                if (message != null) {
                    result = new JSONObject(message);
                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, so the caller sees null and lets the WebView
                // handle the URL itself.
                AppLog.warn("RalnevanWebViewClient", "Bad bridge message", e);
            }
        }

        return result;
    }

    void setBridge(JSBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * The view's context must be an Activity, or the cast fails. Each path answers the handler
     * once: cancel when the activity is finishing, proceed on Sign in, and cancel on Cancel.
     */
    private void showAuthDialog(WebView view, final HttpAuthHandler handler,
            final String host, final String realm) {
        Activity activity = (Activity) view.getContext();

        // A dialog cannot be shown for a finishing activity, and an unanswered handler would leave
        // the request pending, so the request is cancelled instead.
        if (activity.isFinishing()) {
            AppLog.error("RalnevanWebViewClient",
                    "Failed to show a dialog because activity is finishing");
            handler.cancel();

            return;
        }

        final EditText usernameField = new EditText(activity);
        usernameField.setHint("Name");
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT);

        final EditText passwordField = new EditText(activity);
        passwordField.setHint("Password");
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(usernameField);
        container.addView(passwordField);

        final WebView webView = view;
        // The dialog is not cancelable, so back or an outside touch cannot close it without one of
        // the buttons answering the handler.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("User Authentication")
                .setCancelable(false)
                .setView(container)
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String username = usernameField.getText().toString();
                        String password = passwordField.getText().toString();

                        // Saving the pair before proceeding lets onReceivedHttpAuthRequest answer
                        // the next challenge for this host and realm without showing a dialog.
                        webView.setHttpAuthUsernamePassword(host, realm, username, password);
                        handler.proceed(username, password);

                        d.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        handler.cancel();
                        d.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * The failing URL serves as both the base URL and the history URL, so relative links resolve
     * against it. The reload link is HTML-escaped for the attribute and points back to that same
     * URL.
     */
    private void showErrorPage(WebView view, String url) {
        String html = "<html><head>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no'>"
                + "</head><body>"
                + "<h1>ネットワークエラー</h1>"
                + "<p>インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。</p>"
                + "<p><a href=\"" + TextUtils.htmlEncode(url) + "\">再読み込み</a></p>"
                + "</body></html>";
        view.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
            String realm) {
        String username = null;
        String password = null;
        // Stored credentials are read only when the handler says they may be used, and a stored
        // entry counts only if it holds exactly two values.
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            String[] up = view.getHttpAuthUsernamePassword(host, realm);
            if (up != null && up.length == 2) {
                username = up[0];
                password = up[1];
            }
        }
        // If either value is missing, for example when nothing is stored for this host and realm,
        // the user is asked through the dialog.
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            showAuthDialog(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        JSONObject message = parseBridgeMessage(url);

        // Non-bridge URLs keep the default behaviour. Bridge URLs are always consumed, so the
        // WebView never navigates to them.
        if (message == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        // The referrer is the page currently shown, not the bridge URL.
        handleBridgeMessage(view, view.getUrl(), message);
        return true;
    }

    /**
     * Every reported error, whatever its code, replaces the view's content with the error page for
     * the failing URL.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        view.stopLoading();

        showErrorPage(view, failingUrl);
    }

    /**
     * A missing "method" or "params" throws, so the message is logged and dropped with no
     * response. A missing "id" is allowed, but then submit sends nothing and the page gets no
     * callback.
     */
    private void handleBridgeMessage(WebView view, String referrer, JSONObject message) {
        try {
            String requestId = message.optString("id", null);
            String name = message.getString("method");
            JSONObject params = message.getJSONObject("params");

            JSBridgeResponse response = new JSBridgeResponse() {
                @Override
                public void submit(final JSONObject result) {
                    if (requestId != null) {
                        RalnevanWebViewClient.this.sendBridgeResponse(view, requestId,
                                result);
                    }
                }
            };

            AppLog.verbose("RalnevanWebViewClient", "received bridge message for " + requestId
                    + ": " + name + ", " + params);

            // The bridge answers by calling submit on the response, which routes back to this same
            // view through sendBridgeResponse.
            bridge.publish(name, params, response, referrer);
        } catch (JSONException e) {
            AppLog.warn("RalnevanWebViewClient", "Bad bridge message", e);
        }
    }

    /**
     * Calls the page's ralnevan.bridge.android.invokeResponseCallback with {"id": requestId,
     * "result": data}. JSONObject.toString gives a valid JS object literal, so it passes as a
     * single argument.
     */
    final void sendBridgeResponse(WebView view, String requestId, JSONObject data) {
        JSONObject message = new JSONObject();
        try {
            message.put("id", requestId);
            message.put("result", data);
        } catch (JSONException e) {
            AppLog.warn("RalnevanWebViewClient", "Bad bridge response", e);
            return;
        }

        AppLog.verbose("RalnevanWebViewClient", "sending bridge response for " + requestId + ": "
                + data);

        view.loadUrl("javascript:ralnevan.bridge.android.invokeResponseCallback("
                + message.toString() + ");");
    }
}
