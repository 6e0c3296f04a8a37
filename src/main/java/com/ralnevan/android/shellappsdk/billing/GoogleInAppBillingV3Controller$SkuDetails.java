package com.ralnevan.android.shellappsdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** Sku detailed description. */
public class GoogleInAppBillingV3Controller$SkuDetails {

	private String productId;
	private String price;
	private String title;
	private String description;
	private String priceAmountMicros;
	private String priceCurrencyCode;

	final GoogleInAppBillingV3Controller controller;
	
	/**
	 * Throws only when jsonData is not a JSON object. A missing field becomes "", and prices stay
	 * text, for example price_amount_micros "990000".
	 */
	public GoogleInAppBillingV3Controller$SkuDetails(GoogleInAppBillingV3Controller controller, String jsonData) throws JSONException {
		this.controller = controller;
		JSONObject json = new JSONObject(jsonData);
		this.productId = json.optString("productId", "");
		this.price = json.optString("price", "");
		this.priceAmountMicros = json.optString("price_amount_micros", "");
		this.priceCurrencyCode = json.optString("price_currency_code", "");
		this.title = json.optString("title", "");
		this.description = json.optString("description", "");
	}

	public String getProductId() {
		return productId;
	}
}
