/*
 * Stand-in for the Google Play Store's billing service, which can't be had here: a local Binder
 * that a Robolectric run hands to bindService for the billing intent. It answers from its own
 * state: the products its caller adds, purchases owned until consumed. Its purchase screen answers
 * unpaid (cancelled) unless the caller itself sets paid.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {

    public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    public boolean billingSupported = true;
    public boolean paid = false;

    private final Context context;
    private final Map<String, String> products = new HashMap<>();
    private final Map<String, String> owned = new LinkedHashMap<>();
    private String[] pending;

    public PlayStore(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, long priceMicros, String currency) throws JSONException {
        products.put(productId, new JSONObject().put("productId", productId)
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return billingSupported ? OK : BILLING_UNAVAILABLE;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Only the product's existence is checked; Play also answers ITEM_ALREADY_OWNED (7) for a
        // managed product still owned, which this stub never does, so a product can be bought
        // again before it is consumed.
        if (!products.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        pending = new String[] { packageName, sku, developerPayload };
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** What the purchase screen of the last buy intent sends back; paid, the purchase is owned. */
    public synchronized Intent purchaseScreenResult() throws JSONException {
        if (!paid) {
            return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        String token = "token-" + System.nanoTime();
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", pending[0])
                .put("productId", pending[1])
                .put("developerPayload", pending[2]).put("purchaseToken", token).toString();
        owned.put(token, json);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", sign(json));
    }

    /**
     * Every owned purchase comes back in one bundle, and type and continuationToken are ignored;
     * unlike Play's service, no INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN is added.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : data) {
            signatures.add(sign(json));
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    /** Not Play's RSA signature: a stand-in value that only this store makes. */
    private static String sign(String json) {
        return "stand-in-" + Integer.toHexString(json.hashCode());
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
