package com.ralnevan.android.shellappsdk.session;

/**
 * The session's login state: whether the user is logged in to the platform and whether this game
 * is connected (authorized) to the account.
 */
public class EventTracker {
    private boolean loggedIn;
    private boolean connected;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The game can only be connected while the user is logged in, so logging out also ends the
     * connection.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if (!loggedIn) {
            this.connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Authorization is the game's connection to the account, so this sets the same flag as
     * setConnected.
     */
    public void setAuthorized(boolean authorized) {
        this.connected = authorized;
    }

    public void setLoginState(boolean loggedIn, boolean connected) {
        this.loggedIn = loggedIn;
        this.connected = connected;
    }
}
