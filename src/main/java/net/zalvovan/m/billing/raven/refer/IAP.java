/*
 * All state here is static, so each process has one back end and one stored listener of each kind.
 * A second call of one kind before the first is answered replaces that listener, so the earlier
 * call's answer reaches the later listener.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;

/**
 * The library's entry point for a game. initialize makes the store's IIAP once; every later call
 * goes to it, and its listener is kept until the store's answer comes back through onPurchase,
 * onGetRemainTransactions or onConsumeItems.
 */
public class IAP {

    private static IIAP iap = null;
    private static OnPurchaseListener purchaseListener;
    private static OnGetRemainTransactionsListener remainTransactionsListener;
    private static OnConsumeItemsListener consumeItemsListener;

    public static void initialize(Context context, StoreType storeType, String applicationId, OnInitializeListener listener) {
        // The back end is made only on the first GooglePlay call; later calls reuse it whatever
        // storeType says. Every other method dereferences iap, so initialize has to run first.
        if (iap == null && storeType == StoreType.GooglePlay) {
            iap = new GooglePlayIAP();
        }
        // Runs the back end's initialize again on every call, even when iap already existed.
        iap.initialize(context, applicationId, listener);
    }

    public static StoreType getStoreType() {
        return iap.getStoreType();
    }

    public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
        remainTransactionsListener = listener;
        iap.getRemainTransactions(context, listener);
    }

    /**
     * The listener is both stored and passed on, so a back end can answer either through it or
     * through onPurchase.
     */
    public static void purchase(Activity activity, long transactionId, String itemId, OnPurchaseListener listener) {
        purchaseListener = listener;
        iap.purchase(activity, transactionId, itemId, listener);
    }

    public static void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener) {
        purchaseListener = listener;
        iap.purchase(activity, itemInfo, transactionId, listener);
    }

    public static void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener) {
        consumeItemsListener = listener;
        iap.consumeItems(context, purchases, listener);
    }

    /**
     * Answers go to whichever listener the latest purchase call stored.
     */
    public static void onPurchase(IAPResult result, Purchase purchase) {
        purchaseListener.onPurchase(result, purchase);
    }

    public static void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
        remainTransactionsListener.onGetRemainTransactions(result, purchases);
    }

    public static void onConsumeItems(IAPResult result) {
        consumeItemsListener.onConsumeItems(result);
    }

    /**
     * Writes at debug level under the caller's own tag.
     */
    public static void logIAP(String tag, String message) {
        Log.d(tag, message);
    }
}
