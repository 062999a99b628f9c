/*
 * Holds SKU details and purchases in two maps keyed by SKU, so adding a second entry with the same
 * SKU replaces the first. getPurchase returns null for an unknown SKU. getSkusByType lists the
 * SKUs of stored purchases whose item type equals the given string exactly.
 */
package com.meltario.freeway.android.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }


    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }


    List<String> getSkusByType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getSku(), d);
    }


    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

}
