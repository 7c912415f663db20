// Stand-in for the app's billing purchase record (the app's own billing helper is not in the
// source): a sku and a signature. The stand-in never creates one.
package com.syvabex.uberearnings.billing;

public class Purchase {

    private final String sku;
    private final String signature;

    public Purchase(String sku, String signature) {
        this.sku = sku;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getSignature() {
        return signature;
    }
}
