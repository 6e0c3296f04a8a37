/*
 * Runs the browser-based authorization consent step. It builds the authorize URL from the session
 * store and the request's parameters, registers a subscriber for the callback path, and then opens
 * the URL in a browser. When the browser redirects back, or the user cancels, the subscriber turns
 * that into an AuthorizationCallback call.
 */
package com.ralnevan.android.shellappsdk.request;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.CallbackSubscriber;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.HashMap;
import java.util.Map;

public class AuthorizationConsentRequester {

    private RalnevanContext context;
    private RalnevanSession session;

    public AuthorizationConsentRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void launchAuthorization(Activity activity, final AuthorizationRequest request, final AuthorizationCallback callback) {
        // A finishing activity cannot host the browser launch, so the failure goes to onException
        // and the method returns before any subscriber is registered.
        if (activity.isFinishing()) {
            AppLog.error("AuthorizationConsentRequester", "Failed to open url because activity is finishing");
            callback.onException(new IllegalStateException("Activity is finishing"));

            return;
        }

        // The authorize endpoint comes from the session store, and each entry of the request's
        // parameter map is added as a query parameter.
        Uri.Builder builder = Uri.parse(session.getStore().getAuthorize()).buildUpon();
        ShellUtils.appendQueryParams(builder, request.getParams());

        // subscribe for the return message
        context.getCallbackIntentReceiver().subscribe("/authorization_response_callback", new CallbackSubscriber() {
            @Override
            public void onCallback(String path, Uri uri) {
                // The redirect's query decides the outcome. Any error key, as in
                // ?error=access_denied, yields an ErrorResponse built from all the pairs;
                // otherwise the pairs become an AuthorizationResponse.
                Map queryParams = ShellUtils.parseNameValuePairs(uri.getEncodedQuery());
                if (queryParams.containsKey("error")) {
                    ErrorResponse errorResponse = new ErrorResponse(queryParams);
                    callback.onErrorResponse(errorResponse);
                } else {
                    AuthorizationResponse response = AuthorizationResponse.fromParams(queryParams);
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onCancel() {
                // A cancel carries no query, so an error map with error user_canceled is built,
                // which sends it through the same onErrorResponse path as a server error.
                Map<String, String> params = new HashMap<String, String>();
                params.put("error", "user_canceled");
                params.put("error_description", "canceled");
                ErrorResponse errorResponse = new ErrorResponse(params);
                callback.onErrorResponse(errorResponse);
            }
        });

        // open the authorization page in the browser
        AppLog.verbose("AuthorizationConsentRequester", "launching external browser: " + builder.build());
        // The subscriber is registered before this call, so it is in place by the time the browser
        // redirects back to the callback path.
        context.openInBrowser(activity, builder.build());
    }

}
