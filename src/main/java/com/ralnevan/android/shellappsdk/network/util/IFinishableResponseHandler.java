package com.ralnevan.android.shellappsdk.network.util;

/**
 * A response handler that is told when its request has finished, after success or failure.
 */
public interface IFinishableResponseHandler {
    public void onFinish();
}
