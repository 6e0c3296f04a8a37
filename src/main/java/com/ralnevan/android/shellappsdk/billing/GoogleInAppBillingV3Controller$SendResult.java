package com.ralnevan.android.shellappsdk.billing;

/** The result of Ralnevan's receipt verification logic. */
public class GoogleInAppBillingV3Controller$SendResult {

	/**
	 * -1008 makes ReceiptSendTask offer a retry. Every other code goes to onPurchaseFinished.
	 */
	public int responseCode;
	public String message;

	public static GoogleInAppBillingV3Controller$SendResult create(int responseCode, String message) {
		GoogleInAppBillingV3Controller$SendResult res = new GoogleInAppBillingV3Controller$SendResult();
		res.responseCode = responseCode;
		res.message = message;
		return res;
	}
}
