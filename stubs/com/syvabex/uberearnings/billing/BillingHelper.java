// Stand-in for the app's billing helper (the app's own helper is not in the source). It talks to
// no store and always answers "not paid": setup succeeds, the inventory holds no purchase, and a
// purchase flow fails. Every callback is posted to the main looper, never made inside the call.
package com.syvabex.uberearnings.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class BillingHelper {

    private static final String TAG = "BillingHelper";

    /** Called when setup finishes. */
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    /** Called when an inventory query finishes. */
    public interface InventoryListener {
        void onInventoryFinished(BillingResult result, Inventory inventory);
    }

    /** Called when a purchase flow finishes; the purchase is null on failure. */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Thrown for a call after dispose, before setup, or while another operation is running. */
    public static class BillingException extends Exception {
        private static final long serialVersionUID = 1L;

        public BillingException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean setupStarted;
    private boolean setupDone;
    private boolean disposed;
    private String asyncOperation;

    /** The key is kept by the real helper for checking signatures; this stand-in ignores it. */
    public BillingHelper(Context context, String base64Key) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Starts setup; the listener is called later on the main thread with a success result.
     *
     * @throws IllegalStateException if disposed or already set up
     */
    public void startSetup(final SetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed");
        }
        if (setupStarted) {
            throw new IllegalStateException("Billing helper is already set up");
        }
        setupStarted = true;
        logDebug("Starting setup.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = true;
                listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful"));
            }
        });
    }

    /** Queries the owned purchases; the listener later gets a success result and an empty inventory. */
    public void queryInventoryAsync(final InventoryListener listener) throws BillingException {
        startAsync("query inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                asyncOperation = null;
                listener.onInventoryFinished(
                        new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful"),
                        new Inventory());
            }
        });
    }

    /** Starts a purchase; the listener later gets a failure result and no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final PurchaseFinishedListener listener, String extraData) throws BillingException {
        startAsync("launch purchase flow");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                asyncOperation = null;
                listener.onPurchaseFinished(
                        new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE,
                                "No billing service on this device"),
                        null);
            }
        });
    }

    /** Ends the connection; no callback is delivered afterwards. */
    public void endConnection() throws BillingException {
        if (disposed) {
            throw new BillingException("Billing helper was disposed");
        }
        dispose();
    }

    /** Releases the helper; no callback is delivered afterwards. Safe to call twice. */
    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
        asyncOperation = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void startAsync(String operation) throws BillingException {
        if (disposed) {
            throw new BillingException("Cannot " + operation + ": billing helper was disposed");
        }
        if (!setupDone) {
            throw new BillingException("Cannot " + operation + ": billing helper is not set up");
        }
        if (asyncOperation != null) {
            throw new BillingException("Cannot " + operation + ": another async operation ("
                    + asyncOperation + ") is in progress");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
