package com.meltario.freeway.android.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing product details; only the SKU is read.
 */
public class SkuDetails {
    private final String sku;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.sku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return sku;
    }
}
