/*
 * Receives a product-list reply: success, a reply with a nonzero status, or a thrown exception.
 */
package com.ralnevan.android.shellappsdk.request;

public interface ProductListCallback {
    public void onSuccess(ProductListResponse response);
    public void onError(ProductListResponse response);
    public void onFailure(Throwable e);
}
