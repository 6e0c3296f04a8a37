package com.ralnevan.android.shellappsdk.session;

/**
 * Told when RalnevanSession gets a new tracking cookie.
 */
public interface TrackingEventListener {
    void onTrackingCookieEstablished();
}
