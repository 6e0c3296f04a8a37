package com.ralnevan.android.shellappsdk.widget;

/**
 *  This is the callback to be called after the user confirms the connection error dialog.
 */
public interface ConnectionRetryCallback {
    /**
     *  This is called when the user confirmed the connection error dialog.
     */
    public void onConfirmed();
}
