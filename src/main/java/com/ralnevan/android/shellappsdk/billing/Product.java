package com.ralnevan.android.shellappsdk.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of the "product" array of the product list response.
 * <p>
 * product_id is the Google Play SKU, looked up in the sku details and bought through Google.
 * token is the server's key of the product, sent by PurchaseRequest to begin a purchase. amount
 * and unit are the virtual currency the product gives, price_jpy its price in yen for the
 * chooser, and price_amount with currency_code the price shown when the purchase is complete.
 * Numbers are kept as text, for example amount 1200 becomes "1200".
 */
public class Product {

	private boolean disabled;
	private String productId;
	private String token;
	private String amount;
	private String unit;
	private String priceJpy;
	private String priceAmount;
	private String currencyCode;

	/**
	 * product_id and token are required and getString throws when either is absent. The display
	 * fields fall back to "", while price_amount stays null when absent. A product is enabled
	 * unless "disabled" is true.
	 */
	public Product(JSONObject json) throws JSONException {
		this.disabled = json.optBoolean("disabled", false);
		this.productId = json.getString("product_id");
		this.token = json.getString("token");
		this.amount = json.optString("amount", "");
		this.unit = json.optString("unit", "");
		this.priceJpy = json.optString("price_jpy", "");
		this.priceAmount = json.optString("price_amount", null);
		this.currencyCode = json.optString("currency_code", "");
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getProductId() {
		return productId;
	}

	public String getToken() {
		return token;
	}

	public String getAmount() {
		return amount;
	}

	public String getUnit() {
		return unit;
	}

	public String getPriceJpy() {
		return priceJpy;
	}

	public String getPriceAmount() {
		return priceAmount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}
}
