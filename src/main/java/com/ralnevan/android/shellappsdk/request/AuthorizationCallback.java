/*
 * Receives the outcome of an authorization consent flow: success, error response, or exception.
 */
package com.ralnevan.android.shellappsdk.request;

public interface AuthorizationCallback {

    void onSuccess(AuthorizationResponse response);

    void onErrorResponse(ErrorResponse error);

    void onException(Throwable throwable);
}
