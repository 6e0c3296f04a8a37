package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the remote notification messages in place of the default status bar notification,
 * set with {@link RemoteNotification#setRemoteNotificationListener(RemoteNotificationListener)}.
 */
public interface RemoteNotificationListener {

    void handleReceive(Context context, Intent intent);
}
