package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

/** The purchase is null unless the result is RESPONSE_OK. */
public interface OnPurchaseListener {

    void onPurchase(IAPResult result, Purchase purchase);
}
