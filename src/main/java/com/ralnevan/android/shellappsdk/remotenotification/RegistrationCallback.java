/*
 * Receives the outcome of GcmRegistrar.register on the main thread.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

public interface RegistrationCallback {
    public void onFailure(Throwable error);
    public void onSuccess();
}
