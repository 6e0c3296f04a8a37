/*
 * Shows the uninstall dialog built from the call's params and, when it succeeds, logs out before
 * replying with the dialog's result values. Errors reply with the error's parameter map and
 * exceptions reply with internal_error, and neither of these logs out.
 */
package com.ralnevan.android.shellappsdk.handlers;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.request.UninstallRequester;
import com.ralnevan.android.shellappsdk.request.UninstallCallback;
import com.ralnevan.android.shellappsdk.request.UninstallParams;
import com.ralnevan.android.shellappsdk.request.UninstallResult;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class ShowDialogHandler extends BridgeHandler {
    /**
     * Passes false as the logout flag, while ShowPickerHandler and SyncHandler pass true. The
     * reply waits for onComplete, so the page hears back only after logout finishes.
     */
    final void finish(final Map params) {
        LoginUtils.logout(getRalnevanContext(), getSession(), false, new LoginCallback() {
            @Override
            public void onComplete() {
                JSONObject result = ShellUtils.mapToJson(params);
                getCallback().send(result);
            }
        });
    }

    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params,
                       final ApiCallback callback) {
        super.handle(webView, params, callback);

        // The web view's context must be an Activity to host the dialog.
        Activity activity = (Activity) getWebView().getContext();

        UninstallRequester uninstallRequester
                = new UninstallRequester(getRalnevanContext(), getSession());
        uninstallRequester.showUninstallDialog(activity,
                UninstallParams.create(getRalnevanContext(), params),
                new UninstallCallback() {
                    @Override
                    public void onSuccess(final UninstallResult result) {
                        // result.getValues() is captured by finish's callback and converted to
                        // JSON only when logout completes.
                        finish(result.getValues());
                    }

                    @Override
                    public void onError(final ErrorResponse response) {
                        JSONObject result = ShellUtils.mapToJson(response.getParams());
                        getCallback().send(result);
                    }

                    @Override
                    public void onFailure(final Exception ex) {
                        getCallback().send(ShellUtils.errorJson("internal_error", ex.toString()));
                    }
                });
    }
}
