package com.ralnevan.android.shellappsdk.billing;

/** Purchase event listener of Ralnevan IAB. */
public interface GoogleInAppBillingV3Controller$PurchaseListener {

	/**
	 * Called when the purchase finished successfully.
	 * 
	 * @param responseCode
	 *            Code of the result.
	 * @param message
	 *            Description of the result.
	 */
	public void onPurchaseSuccess(int responseCode, String message);

	/**
	 * Called when there was an error and the purchase could not be processed.
	 * 
	 * @param responseCode
	 *            Code of the result.
	 * @param message
	 *            Description of the result.
	 * @param canReceiptBeConsumed
	 *            Whether the receipt (unconsumed purchase) data is available.
	 */
	public void onPurchaseError(int responseCode, String message,
			boolean canReceiptBeConsumed);

	/**
	 * Called when the receipt had already been processed or no unconsumed
	 * item was found.
	 * 
	 * @param responseCode
	 *            Code of the result.
	 * @param message
	 *            Description of the result.
	 */
	public void onPurchaseFailure(int responseCode, String message);

	/**
	 * Called when the purchase was canceled.
	 * 
	 * @param responseCode
	 *            Code of the result.
	 * @param message
	 *            Description of the result.
	 * @param canReceiptBeConsumed
	 *            Whether the receipt (unconsumed purchase) data is available.
	 */
	public void onPurchaseCancelled(int responseCode, String message,
			boolean canReceiptBeConsumed);
}
