package net.zalvovan.m.billing.raven;

/**
 * A store purchase as the game sees it, with the market price found for it, if any.
 */
public interface Purchase {

    long getTransactionId();

    String getProductId();

    String getPurchaseData();

    String getSignature();

    String getPromoFlag();

    String getCurrencyCodeOnMarket();

    long getAmountMicrosOnMarket();
}
