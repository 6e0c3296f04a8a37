/*
 * Handles the user upgrade confirm buttons; both record the appeal time under the current access
 * token. Yes shows the upgrade sheet and goes on to the client update check once the sheet
 * responds, while no goes on at once.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.widget.ConfirmButtonsCallback;

class UpgradeAppealListener implements ConfirmButtonsCallback {

	final RalnevanNotification notification;
	
	UpgradeAppealListener(final RalnevanNotification notification) {
		this.notification = notification;
	}
	
	@Override
	public void onPositive() {
		notification.saveUserUpgradeAppealTime(notification.context.getCurrentTimeSeconds());
		notification.sendUserUpgradeRequest(new RetryCheckRunnable(this));
	}

	@Override
	public void onNegative() {
		notification.saveUserUpgradeAppealTime(notification.context.getCurrentTimeSeconds());
		notification.checkClientUpdate();
	}
}
