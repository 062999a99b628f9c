/*
 * Declares a single callback, onExpiry, with no arguments and no result.
 */
package com.meltario.vpn.eligibility;

public interface ExpiryCallback {
    void onExpiry();
}
