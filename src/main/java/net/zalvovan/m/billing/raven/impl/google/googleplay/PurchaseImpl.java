/*
 * The store's raw purchase JSON and signature are kept, and order id, product id, developer
 * payload and purchase token are read from the JSON once, in the constructor; these never change.
 * The transaction id, promo flag and market price aren't part of that JSON, so they stay 0 or null
 * until a caller sets them.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import net.zalvovan.m.billing.raven.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase, parsed from the store's purchase JSON; getPurchaseData gives that JSON
 * back as it came.
 */
public class PurchaseImpl implements Purchase {

    private final String purchaseData;
    private final String signature;
    private final String orderId;
    private final String productId;
    private final String developerPayload;
    private final String token;
    private long transactionId;
    private String promoFlag;
    private String currencyCodeOnMarket;
    /**
     * Price in millionths of the currency unit: 1990000 means 1.99.
     */
    private long amountMicrosOnMarket;

    public PurchaseImpl(String json, String signature) throws JSONException {
        // Unparseable JSON throws to the caller; missing fields become "" through optString, not
        // null.
        JSONObject o = new JSONObject(json);
        this.purchaseData = json;
        this.signature = signature;
        orderId = o.optString("orderId");
        productId = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        // This token is what IabHelper.consumeAsync passes to consumePurchase.
        token = o.optString("purchaseToken");
    }

    public String getPurchaseData() { return purchaseData; }
    public String getSignature() { return signature; }
    public String getOrderId() { return orderId; }
    public String getProductId() { return productId; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }

    public long getTransactionId() { return transactionId; }
    public void setTransactionId(long transactionId) { this.transactionId = transactionId; }
    public String getPromoFlag() { return promoFlag; }
    public void setPromoFlag(String promoFlag) { this.promoFlag = promoFlag; }
    public String getCurrencyCodeOnMarket() { return currencyCodeOnMarket; }
    public void setCurrencyCodeOnMarket(String code) { this.currencyCodeOnMarket = code; }
    public long getAmountMicrosOnMarket() { return amountMicrosOnMarket; }
    public void setAmountMicrosOnMarket(long micros) { this.amountMicrosOnMarket = micros; }
}
