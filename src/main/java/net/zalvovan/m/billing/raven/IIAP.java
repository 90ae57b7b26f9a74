/*
 * A store back end declares its StoreType, setup with an application id, the query for purchases
 * the store still holds, two purchase forms and consumption of a list of purchases. Apart from
 * getStoreType, each call returns nothing and answers through the listener passed in.
 */
package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.StoreType;

/**
 * One store's billing; refer.IAP passes a game's calls to it.
 */
public interface IIAP {

    StoreType getStoreType();

    void initialize(Context context, String applicationId, OnInitializeListener listener);

    void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener);

    void purchase(Activity activity, long transactionId, String itemId, OnPurchaseListener listener);

    /**
     * The overloads differ only in argument order: here the item info text comes before the
     * transaction id.
     */
    void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener);

    void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener);
}
