package com.ralnevan.android.shellappsdk.api;

/**
 * A remote notification token with the app it belongs to and the service that issued it
 * (eg. "GCM").
 */
class RemoteNotificationToken {

    private final String token;

    private final String signingKey;

    private final String appId;

    private final String service;

    RemoteNotificationToken(String token, String signingKey, String appId, String service) {
        this.token = token;
        this.signingKey = signingKey;
        this.appId = appId;
        this.service = service;
    }

    String getToken() {
        return token;
    }
}
