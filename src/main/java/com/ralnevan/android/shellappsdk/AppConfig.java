/*
 * Holds the app's client id and client secret in plain mutable fields with getters and setters;
 * nothing is checked, so each getter returns null until its setter runs.
 */
package com.ralnevan.android.shellappsdk;

/**
 * The app's client credentials, set through RalnevanContext.setClientCredentials.
 */
public class AppConfig {
    private String clientId;
    private String clientSecret;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
