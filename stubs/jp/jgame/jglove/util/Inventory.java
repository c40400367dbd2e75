/*
 * Stand-in for the store's billing helper (outside code, not rebuilt here): the purchases that
 * the store holds, by sku.
 */
package jp.jgame.jglove.util;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchases) {
        mPurchaseMap = purchases;
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
