/*
 * Receives the user upgrade sheet's response, ignores its JSON content and only runs the retry
 * action, which in the upgrade flow goes on to the client update check.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.handlers.ApiCallback;

import org.json.JSONObject;

class JsonResponseCallback implements ApiCallback {
	final RalnevanNotification notification;
	final Runnable retryCheck;
	
	JsonResponseCallback(final RalnevanNotification notification,
			Runnable retryCheck) {
		this.notification = notification;
		this.retryCheck = retryCheck;
	}
	
	@Override
	public void send(JSONObject response) {
		retryCheck.run();
	}
}
