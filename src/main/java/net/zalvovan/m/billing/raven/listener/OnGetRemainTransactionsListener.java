package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/** The list is null when the store holds no purchase or the query failed. */
public interface OnGetRemainTransactionsListener {

    void onGetRemainTransactions(IAPResult result, List<Purchase> purchases);
}
