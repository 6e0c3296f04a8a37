/*
 * Handles the Play Store page scrape started by checkClientUpdate. A successful scrape passes the
 * found version to checkStoreVersion, which decides whether to show the update dialog. A failure
 * ends the check with an error through handleError.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.request.GooglePlayScraper.GooglePlayScraperCallback;
import com.ralnevan.android.shellappsdk.request.GooglePlayScraper.ScrapeResult;
import com.ralnevan.android.shellappsdk.util.AppLog;

class StoreVersionCallback implements GooglePlayScraperCallback {
	final RalnevanNotification notification;

	StoreVersionCallback(final RalnevanNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onSuccess(ScrapeResult response) {
		String playStoreVersion = response.getVersion();
		AppLog.info("RalnevanNotification", "GooglePlayScraper success: storeVersion=" + playStoreVersion);
		notification.checkStoreVersion(playStoreVersion);
	}

	@Override
	public void onFailure(Throwable throwable) {
		AppLog.error("RalnevanNotification", "GooglePlayScraper exception: " + throwable);
		notification.handleError(RalnevanError.fromThrowable(throwable));
	}	
}
