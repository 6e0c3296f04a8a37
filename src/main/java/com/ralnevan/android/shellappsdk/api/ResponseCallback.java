/*
 * Turns the fire install response into the sendLaunchEvent listener's result. On success it marks
 * the first launch as done, so later sendLaunchEvent calls skip the request, and passes on the
 * browser flag with either the server's tracking URL or the app's intent URI. Server errors and
 * thrown failures become logged RalnevanErrors and leave the first launch unmarked.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.request.ErrorResponse;
import com.ralnevan.android.shellappsdk.request.FireInstallRequester.FireInstallCallback;
import com.ralnevan.android.shellappsdk.request.FireInstallRequester.FireInstallResult;
import com.ralnevan.android.shellappsdk.util.AppLog;

class ResponseCallback implements FireInstallCallback {
	final AdEventReporter reporter;
	final AdEventReporter.OnSendLaunchEventComplete complete;

	ResponseCallback(final AdEventReporter reporter,
			final AdEventReporter.OnSendLaunchEventComplete complete) {
		this.reporter = reporter;
		this.complete = complete;
	}

	@Override
	public void onSuccess(FireInstallResult response) {
		AppLog.debug("AdEventReporter", "sendLaunchEvent - response from server:"
				+ response);
		// A failed write is only logged and the listener still gets success, but the next
		// sendLaunchEvent call will send the request again.
		if (!reporter.markFirstLaunchComplete()) {
			AppLog.error("AdEventReporter",
					"sendLaunchEvent - couldn't write result to SharedPreferences");
		}

		boolean isLaunchBrowser = response.isLaunchBrowser();
		// For example, isLaunchBrowser true passes the tracking URL to open in the browser; false
		// passes the intent URI from buildLaunchData.
		String launchData = isLaunchBrowser ? response.getTrackingUrl()
				: reporter.buildLaunchData();
		if (complete != null) {
			complete.onSuccess(isLaunchBrowser, launchData);
		}
	}
	
	@Override
	public void onError(ErrorResponse errorResponse) {
		RalnevanError error = RalnevanError.fromApiError(errorResponse);
		AppLog.error("AdEventReporter", "sendLaunchEvent - request failure "
				+ error.getCode() + " - " + error.getDescription());
		if (complete != null) {
			complete.onError(error);
		}
	}

	@Override
	public void onFailure(Throwable throwable) {
		RalnevanError error = RalnevanError.fromThrowable(throwable);
		AppLog.error("AdEventReporter",
				"sendLaunchEvent - request exception " + error.getCode() + " - "
						+ error.getDescription());
		if (complete != null) {
			complete.onError(error);
		}
	}
}
