/*
 * Receives a session-token reply: the issued key pair, a server error map, or an exception.
 */
package com.ralnevan.android.shellappsdk.request;

public interface SessionTokenCallback {
    public void onSuccess(SessionTokenResponse response);

    public void onError(ErrorResponse response);

    public void onFailure(Throwable e);
}
