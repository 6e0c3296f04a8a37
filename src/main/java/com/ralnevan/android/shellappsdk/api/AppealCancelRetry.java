/*
 * When the user cancels the upgrade appeal confirm, this skips the upgrade and goes on to the
 * client update check, without saving an appeal time.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.DialogInterface;

class AppealCancelRetry implements DialogInterface.OnCancelListener {
	final RalnevanNotification notification;
	
	AppealCancelRetry(final RalnevanNotification notification) {
		this.notification = notification;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		notification.checkClientUpdate();
	}
}
