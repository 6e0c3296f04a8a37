package com.ralnevan.android.shellappsdk.billing;

import java.util.List;

/** callback interface for sku detail fetching. */
public interface GoogleInAppBillingV3Controller$SkuDetailsListener {

	public void onError(int responseCode, String message);

	/**
	 * Called on the main thread. details holds GoogleInAppBillingV3Controller$SkuDetails objects.
	 */
	public void onSkuDetailsLoaded(List details);
}
