/*
 * Opens the call's "url" parameter in the browser through the context's openInBrowser, unless the
 * hosting activity is finishing. No reply is sent through the callback on either path.
 */
package com.ralnevan.android.shellappsdk.handlers;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class OpenUrlHandler extends BridgeHandler {
    private void openUrl(final Uri url) {
        // Uses the stored web view's context, which must be an Activity.
        Activity activity = (Activity) getWebView().getContext();
        if (activity.isFinishing()) {
            AppLog.error("UIOpenURLInBrowser", "Failed to open url because activity is finishing");
            return;
        }
        getRalnevanContext().openInBrowser(activity, url);
    }

    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        Map map = ShellUtils.jsonToMap(params);
        String url = (String) map.get("url");
        openUrl(Uri.parse(url));
    }
}
