/*
 * Receives a widget service outcome: result payload, error payload, or exception.
 */
package com.ralnevan.android.shellappsdk.request;

public interface WidgetServiceProcessCallback {
    public void onSuccess(WidgetServiceResult result);

    public void onError(WidgetServiceErrorResult payload);

    public void onFailure(Exception e);
}
