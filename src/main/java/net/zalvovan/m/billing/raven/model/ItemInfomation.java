package net.zalvovan.m.billing.raven.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game's item description, JSON such as {"productId": "gem_pack"}.
 */
public class ItemInfomation {

    private final String productId;

    public ItemInfomation(String json) throws JSONException {
        productId = new JSONObject(json).optString("productId", null);
    }

    public String getProductId() {
        return productId;
    }
}
