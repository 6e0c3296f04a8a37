/*
 * Posts a signed purchase token to the begin-purchase endpoint and routes the reply to a
 * PurchaseCallback. The body is the token from PurchaseRequest, sent as application/jwt. The HTTP
 * client's handler receives either a response body or a failure, and each of these leads to one
 * callback method.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONException;

public class PurchaseRequester {

    private RalnevanSession session;

    public PurchaseRequester(RalnevanContext context, RalnevanSession session) {
        this.session = session;
    }

    public void requestPurchase(PurchaseRequest request, final PurchaseCallback callback) {
        String purchaseRequestToken = request.getToken();

        String url = session.getStore().getBeginPurchase();

        HttpClient client = new HttpClient();
        client.setCookieStore(null);
        client.setBaseUrl(url);

        HttpRequest beginPurchaseRequest = new HttpRequest();
        beginPurchaseRequest.setMethod("POST");
        beginPurchaseRequest.addHeader("Content-Type", "application/jwt");

        beginPurchaseRequest.setBody(purchaseRequestToken);

        AppLog.verbose("BeginPurchaseRequester", "requesting: " + url);
        client.execute(beginPurchaseRequest, new ResponseHandler() {

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                AppLog.verbose("BeginPurchaseRequester", "received: " + response);

                // A parsed reply is split by status: zero goes to onSuccess and any other value
                // goes to onErrorResponse. Unparsable JSON, or a zero-status reply that lacks its
                // order fields, goes to onException instead.
                try {
                    PurchaseResponse purchaseResponse = PurchaseResponse.parse(response);
                    if (purchaseResponse.isError()) {
                        callback.onErrorResponse(purchaseResponse);
                    } else {
                        callback.onSuccess(purchaseResponse);
                    }
                } catch (JSONException e) {
                    callback.onException(e);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                // Transport-level failures are not parsed into a PurchaseResponse; the throwable
                // is passed straight to onException.
                super.onFailure(throwable, response);
                AppLog.verbose("BeginPurchaseRequester", "received error: " + throwable);
                callback.onException(throwable);
            }
        });
    }
}
