package net.zalvovan.m.billing.raven.impl.google.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the store still holds (their JSON and signatures, by position) and the details of
 * their products, as IabHelper.queryInventoryAsync fills them.
 */
public class Inventory {

    final List<String> purchasesDataList = new ArrayList<String>();
    final List<String> signatureList = new ArrayList<String>();
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public int getPurchasesListSize() {
        return purchasesDataList.size();
    }

    public List<String> getPurchasesDataList() {
        return purchasesDataList;
    }

    public List<String> getSignatureList() {
        return signatureList;
    }

    public SkuDetails getSkuDetails(String productId) {
        return skuDetails.get(productId);
    }
}
