/*
 * Handles the buttons of the optional update confirm. Both buttons record the appeal time, so the
 * appeal interval starts again. Yes also opens the store URL. Either way the check then finishes.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.widget.ConfirmButtonsCallback;

class ClientUpdateListener implements ConfirmButtonsCallback {
	
	final RalnevanNotification notification;

	ClientUpdateListener(final RalnevanNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onPositive() {
		notification.saveClientUpdateAppealTime(notification.context.getCurrentTimeSeconds());
		notification.openStore();
		notification.finishCheck();
	}

	@Override
	public void onNegative() {
		notification.saveClientUpdateAppealTime(notification.context.getCurrentTimeSeconds());
		notification.finishCheck();
	}
}
