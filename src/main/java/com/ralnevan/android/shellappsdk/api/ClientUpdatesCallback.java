/*
 * Receives the client updates response that starts each notification check and stores it before
 * the user upgrade logic reads it. Server error responses and thrown failures become
 * RalnevanErrors and go to handleError, which clears the web view and reports to the caller.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.request.ClientUpdatesRequester;
import com.ralnevan.android.shellappsdk.request.ClientUpdatesRequester.ClientUpdatesResponse;
import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.util.AppLog;

class ClientUpdatesCallback implements ClientUpdatesRequester.ClientUpdatesCallback {
	final RalnevanNotification notification;

	ClientUpdatesCallback(RalnevanNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onSuccess(ClientUpdatesResponse response) {
		AppLog.debug("RalnevanNotification", "ClientUpdatesRequester success: " + response);
		
		// This must be set before checkUserUpgrade runs, because that method and the later steps
		// read clientUpdates without a null check.
		notification.clientUpdates = response;
		notification.checkUserUpgrade();
	}

	@Override
	public void onError(ErrorResponse errorResponse) {
		AppLog.error("RalnevanNotification", "ClientUpdatesRequester errorResponse: " + errorResponse.getError() + ":" + errorResponse.getErrorDescription());
		notification.handleError(RalnevanError.fromApiError(errorResponse));
	}

	@Override
	public void onFailure(Throwable throwable) {
		AppLog.error("RalnevanNotification", "ClientUpdatesRequester exception: " + throwable);
		notification.handleError(RalnevanError.fromThrowable(throwable));
	}
}
