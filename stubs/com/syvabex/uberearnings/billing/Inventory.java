// Stand-in for the app's billing inventory (the app's own billing helper is not in the source):
// the purchases owned, by sku. The stand-in's inventory is always empty.
package com.syvabex.uberearnings.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** The purchase of the sku, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
