package com.meltario.freewaysdk.android.base;

/**
 * Timeouts and intervals of the SDK's network work. Socket timeouts and DNS intervals are in
 * milliseconds, the rest in seconds.
 */
public class NetworkTimeouts {

    /** Socket connect timeout of the API requests, ms. */
    public static int getConnectTimeout() {
        return 15000;
    }

    /** Socket read timeout of the API requests, ms. */
    public static int getReadTimeout() {
        return 30000;
    }

    /** Period of the DNS refresh of the API and proxy hosts, ms. */
    public static long getRefreshInterval() {
        return 30 * 60 * 1000L;
    }

    /** Least time between two forced DNS lookups, ms. */
    public static long getRetryInterval() {
        return 60 * 1000L;
    }

    /** Delay before eligibility is checked again after an ineligible mobile network, s. */
    public static int getRetryDelaySeconds() {
        return 60;
    }

    /** Verifier period when the server sent none, s. */
    public static int getDefaultVerifierInterval() {
        return 15 * 60;
    }

    public static int getDefaultVerifierTimer() {
        return getDefaultVerifierInterval();
    }

    /** First delay after a verification error; it doubles on each error up to the period, s. */
    public static int getDefaultErrorInterval() {
        return 30;
    }

    public static int getErrorRetryInterval() {
        return getDefaultErrorInterval();
    }

    public static int getVerifierErrorTimeInterval() {
        return getDefaultErrorInterval();
    }

    /** Period of the usage stats collection and upload, s. */
    public static int getIntervalSeconds() {
        return 5 * 60;
    }

    /** Least delay before the Verizon session is validated again, s. */
    public static long getTimeout() {
        return 60;
    }
}
