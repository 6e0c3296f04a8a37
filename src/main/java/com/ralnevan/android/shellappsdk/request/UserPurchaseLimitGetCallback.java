/*
 * Receives the purchase-limit lookup outcome: parsed result, server error response, or thrown
 * failure.
 */
package com.ralnevan.android.shellappsdk.request;

public interface UserPurchaseLimitGetCallback {
    public void onSuccess(UserPurchaseLimitGetResult result);

    public void onError(ErrorResponse response);

    public void onFailure(Throwable error);
}
