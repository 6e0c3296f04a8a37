/*
 * Cancelling the required update alert opens the store URL and shows the alert again, without
 * saving an appeal time, so this path never finishes the check.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.DialogInterface;

/**
 * Cancel Listener: open store, and re-show UpdateDialog 
 */
class UpgradeCancelListener implements DialogInterface.OnCancelListener {
	
	final RalnevanNotification notification;

	UpgradeCancelListener(final RalnevanNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		notification.openStore();
		notification.showUpdateDialog();
	}
}
