/*
 * A store product-details JSON string is parsed into product id, price currency code and price in
 * micros.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them in JSON.
 */
public class SkuDetails {

    final String productId;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // getString throws when productId is missing, which makes IabHelper.queryInventoryAsync
        // report the whole query as failed; the other two default to "" and 0.
        productId = o.getString("productId");
        priceCurrencyCode = o.optString("price_currency_code");
        priceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
