/*
 * Cancelling the optional update confirm finishes the check with success but leaves the last
 * client update appeal time unchanged.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {
	
	final RalnevanNotification notification;

	CancelListener(final RalnevanNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		notification.finishCheck();
	}
}
