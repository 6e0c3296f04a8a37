/*
 * Resumes sendLaunchEvent after the advertising ID prefetch completes. It reads the cached ID and
 * sends the fire install request with the event, tracking cookie and listener captured earlier.
 */
package com.ralnevan.android.shellappsdk.api;

import com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper;
import com.ralnevan.android.shellappsdk.util.CompletionListener;

class ReadyCallback implements CompletionListener {
	final AdEventReporter reporter;
	final LaunchEvent event;
	final String trackingCookie;
	final AdEventReporter.OnSendLaunchEventComplete complete;

	ReadyCallback(final AdEventReporter reporter,
			final LaunchEvent event,
			final String trackingCookie,
			final AdEventReporter.OnSendLaunchEventComplete complete) {
		this.reporter = reporter;
		this.event = event;
		this.trackingCookie = trackingCookie;
		this.complete = complete;
	}

	@Override
	public void onComplete() {
		// The cache is read only after the prefetch completes; whatever value it holds is passed
		// on as it stands.
		String adId = AdvertisingIdHelper.getCachedAdId();
		reporter.requestLaunchEvent(event, trackingCookie, adId, complete);
	}
}
