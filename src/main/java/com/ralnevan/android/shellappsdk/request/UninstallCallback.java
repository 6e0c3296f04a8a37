/*
 * Receives the uninstall dialog's outcome: result, error response, or exception.
 */
package com.ralnevan.android.shellappsdk.request;

public interface UninstallCallback {
    public void onSuccess(UninstallResult result);
    public void onError(ErrorResponse response);
    public void onFailure(Exception e);
}
