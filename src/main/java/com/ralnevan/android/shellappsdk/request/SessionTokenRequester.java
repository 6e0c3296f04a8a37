/*
 * Posts a SessionTokenRequest token to the store's session-token API and reports the reply through
 * one callback. The request is built like a session request: the origin as base URL, the URI's
 * path, the context's HTTP helper as cookie store and headers from ShellUtils.buildHttpHeaders. A
 * success body is verified with the client secret and parsed into a SessionTokenResponse. An HTTP
 * status error with a JSON body becomes an ErrorResponse, and other parse and transport failures
 * reach onFailure.
 */
package com.ralnevan.android.shellappsdk.request;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.JWTFormatException;
import com.ralnevan.android.shellappsdk.util.ShellUtils;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;
import jp.obtarel.nbpfshellappsdk.http.util.HttpStatusException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class SessionTokenRequester {
    RalnevanContext context;
    private RalnevanSession session;

    public SessionTokenRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void request(final SessionTokenRequest request, final SessionTokenCallback callback) {
        String token = request.getToken();
        Uri uri = Uri.parse(session.getStore().getSessionTokenApi());

        HttpClient httpClient = new HttpClient();
        // This is the same cookie store that SessionRequester passes, context.getHttpHelper().
        httpClient.setCookieStore(context.getHttpHelper());
        httpClient.setBaseUrl(ShellUtils.getOrigin(uri));
        HttpRequest httpRequest = ShellUtils.buildHttpHeaders(session, httpClient);
        httpRequest.setPath(uri.getPath());
        httpRequest.setMethod("POST");
        httpRequest.setBody(token);

        AppLog.verbose("SessionTokenRequester", "requesting: " + httpClient.getBaseUrl() + httpRequest.getPath());
        httpClient.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                AppLog.verbose("SessionTokenRequester", "received response");

                try {
                    // No secret is passed here, because the response verifies against the app
                    // client secret taken from the context.
                    SessionTokenResponse response = SessionTokenResponse.parse(context, content);
                    callback.onSuccess(response);
                } catch (JWTFormatException e) {
                    callback.onFailure(e);
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e, content);

                // Status errors are read as a JSON error map. For example, a 400 reply with
                // {"error":"invalid_request"} gives onError, while a non-JSON body gives onFailure
                // with the JSONException.
                if (e instanceof HttpStatusException) {
                    AppLog.verbose("SessionTokenRequester",
                            "received error: " + e + ", statusCode=" + ((HttpStatusException) e).getStatusCode());

                    try {
                        JSONObject json = new JSONObject(content);
                        Map<String, String> params = ShellUtils.jsonToMap(json);
                        ErrorResponse errorResponse = new ErrorResponse(params);
                        callback.onError(errorResponse);
                    } catch (JSONException e1) {
                        callback.onFailure(e1);
                    }
                } else {
                    // Throwables that are not HTTP status errors go straight to onFailure.
                    callback.onFailure(e);
                }
            }
        });
    }
}
