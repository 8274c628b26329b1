// Stand-in for Inventory of Google's Play Billing sample: the purchases the user owns, by SKU.
package com.pelnotra.mp3player.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    // The purchase of this SKU, or null if the user does not own it.
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
