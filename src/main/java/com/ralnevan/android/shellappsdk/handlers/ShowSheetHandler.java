/*
 * Shows the widget service dialog for the calling activity and forwards its outcome unchanged as
 * the reply. Unlike the other handlers, the success and error payloads are already JSONObjects and
 * are sent without map conversion. Only exceptions are rebuilt, as internal_error.
 */
package com.ralnevan.android.shellappsdk.handlers;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.request.WidgetServiceProcessRequester;
import com.ralnevan.android.shellappsdk.request.WidgetServiceErrorResult;
import com.ralnevan.android.shellappsdk.request.WidgetServiceParams;
import com.ralnevan.android.shellappsdk.request.WidgetServiceProcessCallback;
import com.ralnevan.android.shellappsdk.request.WidgetServiceResult;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class ShowSheetHandler extends BridgeHandler {
    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        // The web view's context must be an Activity to host the dialog.
        Activity activity = (Activity) getWebView().getContext();

        WidgetServiceProcessRequester widgetRequester
                = new WidgetServiceProcessRequester(getRalnevanContext(), getSession());
        widgetRequester.showWidgetServiceDialog(activity,
                WidgetServiceParams.create(getRalnevanContext(), params),
                new WidgetServiceProcessCallback() {
                    @Override
                    public void onError(final WidgetServiceErrorResult response) {
                        // The error result's payload is sent as is, so its shape is whatever
                        // WidgetServiceErrorResult carries.
                        JSONObject result = response.getPayload();
                        getCallback().send(result);
                    }

                    @Override
                    public void onSuccess(final WidgetServiceResult response) {
                        // Success replies with the result object directly, with no fields added.
                        JSONObject result = response.getResult();
                        getCallback().send(result);
                    }

                    @Override
                    public void onFailure(final Exception ex) {
                        getCallback().send(ShellUtils.errorJson("internal_error", ex.toString()));
                    }
                });
    }
}
