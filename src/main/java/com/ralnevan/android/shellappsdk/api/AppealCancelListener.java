/*
 * When the user cancels the alert for a required update that has no store URL, this listener
 * finishes the check as a success.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.DialogInterface;

class AppealCancelListener implements DialogInterface.OnCancelListener {
	final RalnevanNotification notification;
	
	AppealCancelListener(final RalnevanNotification notification) {
		this.notification = notification;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		notification.finishCheck();
	}
}
