package com.syvabex.uberearnings.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast
 * (com.android.vending.billing.PURCHASES_UPDATED) and tells the listener.
 */
public class PurchaseReceiver extends BroadcastReceiver {

    /** Told when the user's purchases may have changed. */
    public interface PurchaseUpdateListener {
        void onPurchasesUpdated();
    }

    /**
     * Set once; every broadcast goes to this listener.
     */
    private final PurchaseUpdateListener listener;

    public PurchaseReceiver(PurchaseUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are not read; any broadcast counts as a possible change.
        listener.onPurchasesUpdated();
    }
}
