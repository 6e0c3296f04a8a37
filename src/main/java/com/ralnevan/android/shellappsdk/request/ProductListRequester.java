/*
 * Posts a product-list token to the session store's product URL and turns the reply into callback
 * calls. The body is the token, sent as application/jwt. A parsed reply goes to onSuccess when its
 * status is 0 and to onError otherwise, while unparseable JSON and transport failures both go to
 * onFailure.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AppLog;

import jp.obtarel.nbpfshellappsdk.http.HttpClient;
import jp.obtarel.nbpfshellappsdk.http.HttpRequest;
import jp.obtarel.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONException;

public class ProductListRequester {
    private RalnevanSession session;

    public ProductListRequester(RalnevanContext context, RalnevanSession session) {
        this.session = session;
    }

    public void request(ProductListRequest productListRequest, final ProductListCallback callback) {
        String token = productListRequest.getToken();
        String url = session.getStore().getProduct();

        HttpClient httpClient = new HttpClient();
        // The cookie store is set to null here, whereas the session requesters pass the context's
        // HTTP helper.
        httpClient.setCookieStore(null);
        // The whole product URL is the base URL, and no path is set on the request.
        httpClient.setBaseUrl(url);

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("POST");
        httpRequest.addHeader("Content-Type", "application/jwt");
        httpRequest.setBody(token);

        AppLog.verbose("ProductListRequester", "requesting: " + url);
        httpClient.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                AppLog.verbose("ProductListRequester", "received: " + content);

                // A JSONException from parse, for example from a missing status field, becomes
                // onFailure rather than onError.
                try {
                    ProductListResponse response = ProductListResponse.parse(content);
                    if (response.isError()) {
                        callback.onError(response);
                    } else {
                        callback.onSuccess(response);
                    }
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable e, String content) {
                super.onFailure(e, content);

                AppLog.verbose("ProductListRequester", "received error: " + e);
                callback.onFailure(e);
            }
        });
    }
}
