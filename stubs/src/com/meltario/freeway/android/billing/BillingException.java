package com.meltario.freeway.android.billing;

/**
 * Stand-in for the in-app billing exception, carrying the failed BillingResult.
 */
public class BillingException extends Exception {
    private final BillingResult result;

    public BillingException(BillingResult result) {
        super(result.getMessage());
        this.result = result;
    }

    public BillingException(int response, String message) {
        this(new BillingResult(response, message));
    }

    public BillingResult getResult() {
        return result;
    }
}
