package com.ralnevan.android.shellappsdk.billing;

import com.ralnevan.android.shellappsdk.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/** Item object. */
public class GoogleInAppBillingV3Controller$Purchase {	
	public String orderId;
	public String packageName;
	public String productId;
	public long purchaseTime;
	public int purchaseState;
	public String developerPayload;
	public String purchaseToken;

	/**
	 * Kept exactly as received, because buildRequestBody sends both strings unchanged to the
	 * server.
	 */
	public String signedData = null;
	public String signature = null;

	/** create the purchased item information from json data. */
	public static GoogleInAppBillingV3Controller$Purchase parse(String signedData, String signature) {
		if (signedData == null || signature == null) {
			AppLog.warn(GoogleInAppBillingV3Controller.logTag, "Invalid receipt data found.");
			return null;
		}

		GoogleInAppBillingV3Controller$Purchase purchase = new GoogleInAppBillingV3Controller$Purchase();

		purchase.signedData = signedData;
		purchase.signature = signature;

		try {
			JSONObject o = new JSONObject(purchase.signedData);
			purchase.orderId = o.getString("orderId");
			purchase.packageName = o.getString("packageName");
			purchase.productId = o.getString("productId");
			purchase.purchaseTime = o.getLong("purchaseTime");
			purchase.purchaseState = o.getInt("purchaseState");
			purchase.developerPayload = o.getString("developerPayload");
			purchase.purchaseToken = o.getString("purchaseToken");

		} catch (JSONException e) {
			AppLog.warn(GoogleInAppBillingV3Controller.logTag, "Invalid receipt data found.", e);
			AppLog.error(GoogleInAppBillingV3Controller.logTag, "SignedData :" + (signedData == null ? "null":signedData));
			AppLog.error(GoogleInAppBillingV3Controller.logTag, "Signature  :" + (signature == null ? "null":signature));
			return null;
		} catch (Throwable t) {
			AppLog.warn(GoogleInAppBillingV3Controller.logTag, "Unknown error.", t);
		}
		return purchase;
	}

}
