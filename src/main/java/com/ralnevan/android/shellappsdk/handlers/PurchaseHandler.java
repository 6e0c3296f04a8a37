/*
 * Starts a purchase through PurchaseController for the calling web view and maps each of its five
 * outcomes to one reply.
 */
package com.ralnevan.android.shellappsdk.handlers;

import com.ralnevan.android.shellappsdk.billing.BillingResponseCodes;
import com.ralnevan.android.shellappsdk.billing.PurchaseCallback;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import org.json.JSONObject;

public class PurchaseHandler extends BridgeHandler {
    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        // The web view must be a RalnevanWebView for this cast to succeed.
        new PurchaseController((RalnevanWebView)webView, params).startPurchase(new PurchaseCallback() {
            @Override
            public void onSuccess() {
                // Success replies with an empty object, which is the same reply onCancel sends.
                JSONObject result = new JSONObject();
                getCallback().send(result);
            }

            @Override
            public void onError(final int code) {
                // The numeric billing code is turned into text by BillingResponseCodes.describe
                // and placed in the error description.
                getCallback().send(ShellUtils.errorJson(
                        "internal_error", "purchase error: " + BillingResponseCodes.describe(code)));
            }

            @Override
            public void onException(final Throwable t) {
                getCallback().send(ShellUtils.errorJson("internal_error", "exception: " + t.toString()));
            }

            @Override
            public void onCancel() {
                JSONObject result = new JSONObject();
                getCallback().send(result);
            }

            @Override
            public void onFinish() {
                // onFinish, not onCancel, is the outcome reported to the page as user_canceled.
                JSONObject result = ShellUtils.errorJson("user_canceled", "canceled");
                getCallback().send(result);
            }
        });
    }
}
