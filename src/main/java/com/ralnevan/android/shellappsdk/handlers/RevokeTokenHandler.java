package com.ralnevan.android.shellappsdk.handlers;

/**
 * "Revoke token" call from the page: the session's tokens and cookies are dropped as in a soft
 * logout, and the page gets an empty result when that has completed, as for SyncHandler.
 */
public class RevokeTokenHandler extends SyncHandler {
}
