/*
 * Receives the outcome of the purchase-limit flow: verified, denied, a server-reported error, or
 * an exception.
 */
package com.ralnevan.android.shellappsdk.billing;

import com.ralnevan.android.shellappsdk.request.ErrorResponse;

public interface Callback {
    void onVerified();

    void onDenied();

    void onApiError(final ErrorResponse error);

    void onException(final Throwable e);
}
