/*
 * Hosts the purchase screen: on creation or on a new intent it fires the PendingIntent carried in
 * the "BUY_INTENT" extra with request code 0. It passes the result to the
 * GoogleInAppBillingV3Controller singleton and finishes once the controller accepts it.
 * resultReceived records whether the controller got a result. If the activity is destroyed without
 * one, onDestroy sends a synthetic user-canceled result so the controller still hears back. A
 * failed launch is reported to the controller as -1004.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.AppLog;
import com.ralnevan.android.shellappsdk.util.BillingTracker;

public class GoogleInAppBillingV3Activity extends Activity {

	/**
	 * Reset on each launch and set once the controller has accepted a real or synthetic result.
	 */
	private boolean resultReceived;

	private void launchBuyIntent(Intent intent) {
		resultReceived = false;
		try {
			PendingIntent pendingIntent = intent
					.getParcelableExtra("BUY_INTENT");
			final int requestCode = 0;
			AppLog.debug(TAG, "Launching buy intent. Request code: "
					+ requestCode);
			// Records the order id from the "mbgaOrderId" extra with a step marker before the
			// purchase UI opens.
			BillingTracker.track(
					intent.getStringExtra("mbgaOrderId"),
					"03:invokeIAB");
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					requestCode, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
		} catch (IntentSender.SendIntentException e) {
			AppLog.warn(TAG, "SendIntentException while launching purchase flow", e);
			if (GoogleInAppBillingV3Controller.hasInstance()) {
				GoogleInAppBillingV3Controller.getInstance().onPurchaseFinished(
						-1004, "Failed to send intent.", null);
			} else {
				AppLog.warn(TAG, "GoogleInAppBillingV3Controller is not created yet.");
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		AppLog.debug(TAG, "IABv3 onActivityResult()");
		// Without a controller the result is dropped and the activity stays open.
		if (GoogleInAppBillingV3Controller.hasInstance()) {
			if (GoogleInAppBillingV3Controller.getInstance().onActivityResult(
					requestCode, resultCode, data)) {
				AppLog.debug(TAG,
						"onActivityResult handled by GoogleInAppBillingV3Controller.");
				resultReceived = true;
				finish();
			} else {
				AppLog.warn(TAG,
						"could not handle onActivityResult by GoogleInAppBillingV3Controller.");
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		launchBuyIntent(intent);
	}

	@Override
	protected void onDestroy() {
		AppLog.debug(TAG, "onDestroy()");
		super.onDestroy();
		if (!resultReceived && GoogleInAppBillingV3Controller.hasInstance()) {
			Intent intent = new Intent();
			// Code 1 is the user-canceled code in BillingResponseCodes, and resultCode 0 equals
			// Activity.RESULT_CANCELED.
			intent.putExtra("RESPONSE_CODE", Integer.valueOf(1));
			GoogleInAppBillingV3Controller.getInstance().onActivityResult(0, 0,
					intent);
			AppLog.debug(TAG, "Sent dummy onActivityResult to GoogleInAppBillingV3Controller on finish.");
			resultReceived = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppLog.debug(TAG, "onNewIntent()");
		launchBuyIntent(intent);
	}

	private static final String TAG = "GoogleInAppBillingV3Activity";
}
