/*
 * Stand-in for the Google Play billing service (in-app billing v3), which can't be had here.
 * It answers unpaid: billing is supported, nothing is owned, sku details come from its own small
 * table, and a buy comes back user-canceled (RESPONSE_CODE 1). Only a test's own call to
 * payNextBuy() makes the next buy come back paid; that purchase is then owned until consumed.
 * install() has Robolectric serve it for the app's billing bind.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {
    /** Product id to price in yen. */
    public static final Map<String, Integer> PRODUCTS = new LinkedHashMap<String, Integer>();

    static {
        PRODUCTS.put("jp.ralnevan.coin.120", 120);
        PRODUCTS.put("jp.ralnevan.coin.600", 600);
    }

    private final Application application;
    /** Purchase token to [purchase data, signature] of what is owned and not consumed. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private boolean payNextBuy;
    private Intent lastBuyResult;

    public BillingStandIn(Application application) {
        this.application = application;
    }

    /** Has Robolectric hand this service to the app's billing bind; returns it. */
    public static BillingStandIn install(Application application) {
        BillingStandIn service = new BillingStandIn(application);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    /** For a test's own call only: the next buy comes back paid. */
    public void payNextBuy() {
        payNextBuy = true;
    }

    /** For a test's own call only: adds an owned, unconsumed purchase of the product. */
    public String addOwnedPurchase(String productId, String developerPayload) {
        return purchase(productId, developerPayload);
    }

    /** The result the buy screen of the last getBuyIntent gives back, as Google Play sends it. */
    public Intent takeBuyResult() {
        Intent result = lastBuyResult;
        lastBuyResult = null;
        return result;
    }

    public Map<String, String[]> getOwned() {
        return owned;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Integer yen = PRODUCTS.get(productId);
            if (yen != null) {
                details.add(json("productId", productId, "type", type, "price", "¥" + yen,
                        "price_amount_micros", String.valueOf(yen * 1000000L),
                        "price_currency_code", "JPY", "title", yen + " coins",
                        "description", yen + " coins"));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        if (!PRODUCTS.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
            return answer;
        }
        lastBuyResult = new Intent();
        if (payNextBuy) {
            payNextBuy = false;
            String[] purchase = owned.get(purchase(sku, developerPayload));
            lastBuyResult.putExtra("RESPONSE_CODE", 0);
            lastBuyResult.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
            lastBuyResult.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        } else {
            lastBuyResult.putExtra("RESPONSE_CODE", 1);
        }
        Intent buyScreen = new Intent(application, BillingStandIn.class);
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, buyScreen,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            try {
                items.add(new JSONObject(purchase[0]).getString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /** Makes an owned purchase; returns its token. */
    private String purchase(String productId, String developerPayload) {
        String token = UUID.randomUUID().toString();
        String data = json("orderId", "GPA." + token.substring(0, 8), "packageName",
                application.getPackageName(), "productId", productId, "purchaseTime",
                String.valueOf(System.currentTimeMillis()), "purchaseState", "0",
                "developerPayload", developerPayload, "purchaseToken", token);
        owned.put(token, new String[] {data, Integer.toHexString(data.hashCode())});
        return token;
    }

    private static String json(String... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
