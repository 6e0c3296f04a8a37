/*
 * Opens the call's "url" parameter in a new WidgetDialog over the web view's activity, with
 * history cleared and the session's user agent applied. No reply is sent through the callback, and
 * nothing is shown if the activity is already finishing.
 */
package com.ralnevan.android.shellappsdk.handlers;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Map;

import org.json.JSONObject;

public class OpenPrivilegedUrlHandler extends BridgeHandler {
    private void openInPrivilegedWebView(final JSBridgingWebView webView, final Uri url) {
        Activity activity = (Activity) webView.getContext();
        // Checked before the dialog is created, so a finishing activity gets only a log entry.
        if (activity.isFinishing()) {
            AppLog.error("UIOpenURLInPrivilegedWebView", "Failed to open url because activity is finishing");
            return;
        }

        WidgetDialog widgetDialog = new WidgetDialog(activity, webView.getRalnevanContext());
        widgetDialog.clearHistory();
        widgetDialog.setUserAgent(getSession().getUserAgent());
        widgetDialog.loadUrl(url.toString());
        widgetDialog.show();
    }

    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        Map map = ShellUtils.jsonToMap(params);
        // A url value that is not a String in the converted map fails this cast.
        String url = (String) map.get("url");
        openInPrivilegedWebView(webView, Uri.parse(url));
    }
}
