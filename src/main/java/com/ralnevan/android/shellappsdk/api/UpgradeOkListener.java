/*
 * Accepting the required update alert records the client update appeal time, opens the store URL
 * and shows the alert again, so this button never finishes the check.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.widget.ConfirmCallback;

/**
 * ConfirmCallback to open store, and re-show UpdateDialog 
 */
class UpgradeOkListener implements ConfirmCallback {

	final RalnevanNotification notification;
	
	UpgradeOkListener(final RalnevanNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onAccept() {
		notification.saveClientUpdateAppealTime(notification.context.getCurrentTimeSeconds());
		notification.openStore();
		notification.showUpdateDialog();
	}
}
