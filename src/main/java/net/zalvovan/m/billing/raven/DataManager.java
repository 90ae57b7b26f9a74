/*
 * Each purchase is stored as one JSON string in a private preferences file, keyed by its
 * transaction id in decimal, so id 42 lives under "42" and saving the same id again replaces that
 * record. haveTransaction and removeTransaction touch only that key, and findTransaction rebuilds
 * a Purchase view over the parsed record. Writes use commit, which writes synchronously, so the
 * change is on disk when the method returns.
 */
package net.zalvovan.m.billing.raven;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one record per transaction id in the app's own preferences. A record's purchase data is
 * the store's purchase JSON, Base64-encoded.
 */
public class DataManager {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("net.zalvovan.m.billing.raven.transactions", Context.MODE_PRIVATE);
    }

    public static void saveTransaction(Context context, Purchase purchase) {
        try {
            // A null value such as a missing promo flag removes the key from the JSON, so the
            // record lacks it and findTransaction's optString(..., null) gives null again.
            String record = new JSONObject()
                    .put("transactionId", purchase.getTransactionId())
                    .put("productId", purchase.getProductId())
                    .put("purchaseData", Base64.encodeToString(purchase.getPurchaseData().getBytes(), Base64.NO_WRAP))
                    .put("signature", purchase.getSignature())
                    .put("promoFlag", purchase.getPromoFlag())
                    .put("currencyCodeOnMarket", purchase.getCurrencyCodeOnMarket())
                    .put("amountMicrosOnMarket", purchase.getAmountMicrosOnMarket())
                    .toString();
            preferences(context).edit().putString(String.valueOf(purchase.getTransactionId()), record).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void removeTransaction(Context context, Purchase purchase) {
        preferences(context).edit().remove(String.valueOf(purchase.getTransactionId())).commit();
    }

    public static boolean haveTransaction(Context context, long transactionId) {
        return preferences(context).contains(String.valueOf(transactionId));
    }

    /** Returns null when no record has this id. */
    public static Purchase findTransaction(Context context, long transactionId) {
        String record = preferences(context).getString(String.valueOf(transactionId), null);
        if (record == null) {
            return null;
        }
        try {
            final JSONObject o = new JSONObject(record);
            // Each getter reads the parsed object on each call. getPurchaseData returns the stored
            // Base64 text as it is, not decoded; the two long fields read 0 when absent.
            return new Purchase() {
                public long getTransactionId() { return o.optLong("transactionId"); }
                public String getProductId() { return o.optString("productId", null); }
                public String getPurchaseData() { return o.optString("purchaseData", null); }
                public String getSignature() { return o.optString("signature", null); }
                public String getPromoFlag() { return o.optString("promoFlag", null); }
                public String getCurrencyCodeOnMarket() { return o.optString("currencyCodeOnMarket", null); }
                public long getAmountMicrosOnMarket() { return o.optLong("amountMicrosOnMarket"); }
            };
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
