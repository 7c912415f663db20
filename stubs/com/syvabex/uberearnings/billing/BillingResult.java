// Stand-in for the app's billing helper result (the app's own billing helper is not in the
// source): a response code and a message. Talks to no store.
package com.syvabex.uberearnings.billing;

public class BillingResult {

    /** Response code of a successful operation. */
    static final int RESPONSE_OK = 0;
    /** Response code when no billing service is available. */
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /** The message and the response code. */
    @Override
    public String toString() {
        return message + " (response: " + response + ")";
    }
}
