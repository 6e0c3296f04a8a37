package com.ralnevan.android.shellappsdk.widget;

/**
 * Forwards the confirmation of the connection error dialog to the retry callback.
 */
class ErrorDialogOkListener implements ConfirmCallback
{
    final JPWebViewClient owner;
    final ConnectionRetryCallback callback;

    ErrorDialogOkListener(JPWebViewClient owner, ConnectionRetryCallback onRetry)
    {
        this.owner = owner;
        this.callback = onRetry;
    }

    @Override
    public void onAccept()
    {
        if (this.callback != null)
        {
            this.callback.onConfirmed();
        }
    }
}
