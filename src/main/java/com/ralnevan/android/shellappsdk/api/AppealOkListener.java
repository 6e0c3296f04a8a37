/*
 * Accepting the alert for a required update without a store URL records the current time as the
 * last client update appeal, then finishes the check successfully.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.widget.ConfirmCallback;

class AppealOkListener implements ConfirmCallback {
	
	final RalnevanNotification notification;

	AppealOkListener(final RalnevanNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onAccept() {
		notification.saveClientUpdateAppealTime(notification.context.getCurrentTimeSeconds());
		notification.finishCheck();
	}
}
