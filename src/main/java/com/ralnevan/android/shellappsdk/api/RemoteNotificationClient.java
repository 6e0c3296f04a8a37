package com.ralnevan.android.shellappsdk.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * Custom processing of the remote notification messages, set with
 * {@link RemoteNotification#setRemoteNotificationClient(RemoteNotificationClient)}.
 * By default it does nothing, so the message goes on to the listener or the default notification.
 */
public abstract class RemoteNotificationClient {

    /**
     * Called first for each message.
     *
     * @return true if the message was handled, which suppresses the listener and the notification
     */
    public boolean handleMessage(Context context, Intent intent) {
        return false;
    }

    /**
     * Called with the notification just before it is posted, to alter it in place.
     */
    public void tweakNotification(Notification notification, Context context, Intent intent) {
    }
}
