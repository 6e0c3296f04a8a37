package com.ralnevan.android.shellappsdk.webkit;

/**
 * Tells whether a bridge message from the page at the given URL may be published.
 */
public interface JSBridgeVerifyURLCallback {
    boolean verify(String callerUrl);
}
