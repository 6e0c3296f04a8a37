/*
 * Parses a product-list JSON reply. status is required; message, vc_name and vc_unit_name default
 * to empty strings, and purchasable_price defaults to null. The product array is read only when
 * status is 0, with each element becoming a Product, so an error reply needs no product field.
 */
package com.ralnevan.android.shellappsdk.request;

import com.ralnevan.android.shellappsdk.billing.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListResponse {
    private int status;
    private String message;
    private String vcName;
    private String vcUnitName;
    private String purchasablePrice;
    private List products;

    private ProductListResponse(JSONObject response) throws JSONException {
        // getInt throws JSONException when status is missing or not numeric, and the requester
        // reports that as onFailure.
        status = response.getInt("status");
        message = response.optString("message", "");
        vcName = response.optString("vc_name", "");
        vcUnitName = response.optString("vc_unit_name", "");
        purchasablePrice = response.optString("purchasable_price", null);

        // isError reads status, so status must be assigned before this check.
        if (!isError()) {
            products = new ArrayList();
            JSONArray array = response.getJSONArray("product");
            for (int i = 0, len = array.length(); i < len; ++i) {
                products.add(new Product(array.getJSONObject(i)));
            }
        }
    }

    public static ProductListResponse parse(String content) throws JSONException {
        JSONObject response = new JSONObject(content);
        return new ProductListResponse(response);
    }

    /**
     * Any nonzero status counts as an error: 0 is success, while 1 or -1 are errors.
     */
    public boolean isError() {
        return (status != 0);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getVcName() {
        return vcName;
    }

    public String getVcUnitName() {
        return vcUnitName;
    }

    public String getPurchasablePrice() {
        return purchasablePrice;
    }

    public List getProducts() {
        return Collections.unmodifiableList(products);
    }
}
