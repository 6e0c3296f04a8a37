/*
 * Goes on to the client update check of the notification that the upgrade appeal listener holds.
 */
package com.ralnevan.android.shellappsdk.api;

class RetryCheckRunnable implements Runnable {
	final UpgradeAppealListener parent;
	
	RetryCheckRunnable(final UpgradeAppealListener parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.notification.checkClientUpdate();
	}
};
