/*
 * Receives the logout outcome: a success reply, an error reply, or an exception.
 */
package com.ralnevan.android.shellappsdk.request;

public interface LogoutCallback {
    public void onSuccess(LogoutResponse response);
    public void onError(ErrorResponse response);
    public void onFailure(Exception exception);
}
