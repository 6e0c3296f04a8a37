package com.ralnevan.android.shellappsdk;

import android.net.Uri;

/**
 * Subscribed to a "ralnevan-client" URI path on the CallbackIntentReceiver.
 */
public interface CallbackSubscriber {
    void onCallback(String path, Uri uri);

    void onCancel();
}
