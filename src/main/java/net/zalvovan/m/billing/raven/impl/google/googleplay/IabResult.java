/*
 * Wraps an IAPResult so Google Play code can test success as response 0 and print the code with
 * its message.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/**
 * A store or helper response code with its message; 0 is success.
 */
public class IabResult extends IAPResult {

    public IabResult(int response, String message) {
        super(response, message);
    }

    public boolean isSuccess() {
        return getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * For example "IabResult: Success. (response 0)".
     */
    public String toString() {
        return "IabResult: " + getMessage() + " (response " + getResponse() + ")";
    }
}
