/*
 * The OnComplete that notifyIfNeeded passes to checkAndNotify. It only logs whether the check
 * succeeded or failed, including the error on failure.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.AppLog;

final class NullCompleteCallback implements RalnevanNotification.OnComplete {
	@Override
	public void onSuccess() {
		AppLog.debug("RalnevanNotification", "checkAndNotify success");
	}

	@Override
	public void onError(RalnevanError error) {			
		AppLog.error("RalnevanNotification", "checkAndNotify error: " + error);
	}
}
