package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanError;

/**
 * Asynchronous callback to be invoke on update token 
 * {@link RemoteNotification#updateRemoteNotificationToken(String, UpdateTokenCallback)}
 * 
 * 
 */
public interface UpdateTokenCallback {

    /**
     * Success callback
     */
    void onSuccess();

    /**
     * Error callback
     * 
     * @param error
     *            error to be handle
     */
    void onError(RalnevanError error);
}
