/*
 * Runs LogoutRequester's logout with the calling activity and the call's params. On success it
 * performs LoginUtils.logout with the flag true before replying with the response parameters.
 * Errors reply with the error parameter map, and exceptions reply with internal_error; both skip
 * the local logout.
 */
package com.ralnevan.android.shellappsdk.handlers;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.request.LogoutRequester;
import com.ralnevan.android.shellappsdk.request.LogoutCallback;
import com.ralnevan.android.shellappsdk.request.LogoutRequest;
import com.ralnevan.android.shellappsdk.request.LogoutResponse;
import com.ralnevan.android.shellappsdk.util.ShellUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class ShowPickerHandler extends BridgeHandler {
    /**
     * The reply is sent from onComplete, so it comes after the local logout. params is the server
     * response's map, captured for that later send.
     */
    final void finish(final Map params) {
        LoginUtils.logout(getRalnevanContext(), getSession(), true, new LoginCallback() {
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

        // The cast requires the web view to live in an Activity.
        Activity activity = (Activity) getWebView().getContext();

        LogoutRequester logoutRequester
                = new LogoutRequester(getRalnevanContext(), getSession());
        logoutRequester.logout(activity,
                LogoutRequest.create(getRalnevanContext(), params), new LogoutCallback() {
                    @Override
                    public void onSuccess(final LogoutResponse response) {
                        // Success is the only path that reaches finish and the local logout.
                        finish(response.getParams());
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
