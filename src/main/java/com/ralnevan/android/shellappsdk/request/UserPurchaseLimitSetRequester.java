/*
 * Sends a new purchase-limit level with an HTTP POST to the same endpoint the lookup uses. The URL
 * is built by substituting the session's access token for {user_id}, and the JSON body from
 * UserPurchaseLimitSetParams is sent with a JSON content type. Any success response means
 * onSuccess, whatever its content. HTTP status errors with a parseable error body become an
 * ErrorResponse, and other failures go to onFailure.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.network.RalnevanHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import java.util.Map;

import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpStatusException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPurchaseLimitSetRequester {
    private RalnevanContext context;
    private RalnevanSession session;

    public UserPurchaseLimitSetRequester(final RalnevanContext context, final RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void update(
            final UserPurchaseLimitSetParams params,
            final UserPurchaseLimitSetCallback callback) {

        String userId = this.session.getAccessToken();

        // No request is built without an access token; the caller learns of it through onFailure
        // at once.
        if (userId == null) {
            callback.onFailure(new IllegalArgumentException("userId is null"));
            return;
        }

        // fetch the url
        String url = this.session.getStore().getUserPurchaseLimitApi();
        url = replaceUserId(url, userId);

        RalnevanHttpClient client = new RalnevanHttpClient(
                2, this.session.getPendingPayload());
        client.setCookieStore(context.getHttpHelper());
        client.setBaseUrl(url);

        // build the http headers
        HttpRequest request = ShellUtils.buildHttpHeaders(this.session, client);
        request.setMethod("POST");

        JSONObject body = params.getBody();
        // Added after the shared headers; the body is the params' JSON serialized with toString.
        request.addHeader("Content-type", "application/json; charset=utf-8");
        request.setBody(body.toString());

        AppLog.info("UserPurchaseLimitSetRequester", "requesting: " + url);

        client.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                AppLog.info("UserPurchaseLimitSetRequester", "received: " + response);

                // The response body is only logged; callers get no data back.
                callback.onSuccess();
            }

            @Override
            public void onFailure(Throwable error, String response) {
                super.onFailure(error, response);

                // Same error mapping as the lookup. A status error whose body is JSON with an
                // error key, for example {"error":"invalid_level"}, goes to onError. Any other
                // body, or a non-HTTP error, reaches onFailure with the original error.
                if (error instanceof HttpStatusException) {
                    AppLog.info(
                            "UserPurchaseLimitSetRequester",
                            "received error: "
                                    + error
                                    + ", statusCode="
                                    + ((HttpStatusException) error)
                                            .getStatusCode());
                    try {
                        // Attempt to parse the response error
                        JSONObject object = new JSONObject(response);
                        Map map = ShellUtils.jsonToMap(object);
                        if (map.containsKey("error")) {
                            ErrorResponse err = new ErrorResponse(map);
                            callback.onError(err);
                        } else {
                            // Routes a JSON body without an error key to the catch below.
                            throw new JSONException("error key is missing");
                        }
                    } catch (JSONException e) {
                        // else use the original error
                        callback.onFailure(error);
                    }
                } else {
                    // general error
                    callback.onFailure(error);
                }
            }
        });
    }

    private static String replaceUserId(final String template, final String userId) {
        // A template lacking {user_id} is returned unchanged, and the request is sent to it as is.
        return template.replace("{user_id}", userId);
    }
}
