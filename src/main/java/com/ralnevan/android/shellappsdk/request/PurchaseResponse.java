/*
 * Parses the begin-purchase reply JSON into a status and an optional message, and for successful
 * replies only, a product, order and unit price.
 */
package com.ralnevan.android.shellappsdk.request;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseResponse {

    private int status;
    private String message;
    private String productId;
    private String orderId;
    private String unitPrice;

    private PurchaseResponse(JSONObject responseJson) throws JSONException {
        // The status is required, so a missing or non-integer value throws JSONException. The
        // message is optional and becomes the empty string when absent.
        status = responseJson.getInt("status");
        message = responseJson.optString("message");

        // Order fields are read only when status is 0, as in
        // {"status":0,"product_id":"p1","order_id":"o1","unit_price":"100"}. For {"status":2} they
        // stay null, and a zero-status reply missing any of them throws.
        if (!isError()) {
            productId = responseJson.getString("product_id");
            orderId = responseJson.getString("order_id");
            unitPrice = responseJson.getString("unit_price");
        }
    }

    public static PurchaseResponse parse(String response) throws JSONException {
        JSONObject responseJson = new JSONObject(response);
        return new PurchaseResponse(responseJson);
    }

    public boolean isError() {
        return status != 0;
    }


    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getUnitPrice() {
        return unitPrice;
    }
}
