/*
 * Fetches the user's purchase-limit setting with an HTTP GET. The endpoint URL comes from the
 * session's server config, with the session's access token substituted for {user_id}. Headers come
 * from ShellUtils, and a ResponseHandler receives the reply. A JSON body becomes a
 * UserPurchaseLimitGetResult. An HTTP status error whose body carries an error key becomes an
 * ErrorResponse, and everything else goes to onFailure.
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

public class UserPurchaseLimitGetRequester {
    RalnevanContext context;
    private RalnevanSession session;

    public UserPurchaseLimitGetRequester(final RalnevanContext context, final RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void fetch(
            final UserPurchaseLimitGetCallback callback) {

        String userId = this.session.getAccessToken();

        // Without an access token the URL can't be built, so the failure is reported before any
        // request is made.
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
        request.setMethod("GET");

        AppLog.info("UserPurchaseLimitGetRequester", "requesting: " + url);

        client.execute(request, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                AppLog.info("UserPurchaseLimitGetRequester", "received: " + response);

                try {
                    // Malformed JSON, or a parse error inside UserPurchaseLimitGetResult, reaches
                    // onFailure as the JSONException.
                    JSONObject json = new JSONObject(response);
                    UserPurchaseLimitGetResult result = UserPurchaseLimitGetResult.parse(context, json);
                    callback.onSuccess(result);
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String response) {
                super.onFailure(error, response);

                // Only HTTP status errors have their body parsed. For example, a 400 with
                // {"error":"invalid_request"} becomes onError, while a 500 with an HTML body fails
                // to parse and is passed on as the original exception.
                if (error instanceof HttpStatusException) {
                    AppLog.info("UserPurchaseLimitGetRequester", "received error: " + error
                            + ", statusCode=" + ((HttpStatusException) error).getStatusCode());
                    try {
                        // Attempt to parse the response error
                        JSONObject object = new JSONObject(response);
                        Map map = ShellUtils.jsonToMap(object);
                        if (map.containsKey("error")) {
                            ErrorResponse err = new ErrorResponse(map);
                            callback.onError(err);
                        } else {
                            // Thrown so that a JSON body without an error key falls into the same
                            // catch as an unparseable body.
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
        // Replaces every occurrence of {user_id}; a template without it is returned unchanged.
        return template.replace("{user_id}", userId);
    }
}
