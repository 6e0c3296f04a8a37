package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;

/**
 * Called each time a host activity is needed. It may return null.
 */
public interface GoogleInAppBillingV3Controller$ActivityProvider {
	/**
	 * Gets the current valid activity.
	 * 
	 * @return Currently available activity. If no available, return null.
	 */
	public Activity getActivity();
}
