/*
 * Receives the outcome of a purchase: success, server-reported error response, or exception.
 */
package com.ralnevan.android.shellappsdk.request;

public interface PurchaseCallback {

    void onSuccess(PurchaseResponse response);

    void onErrorResponse(PurchaseResponse response);

    void onException(Throwable throwable);
}
