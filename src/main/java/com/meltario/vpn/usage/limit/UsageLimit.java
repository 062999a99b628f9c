package com.meltario.vpn.usage.limit;

/**
 * Limits on sponsored usage.
 */
public class UsageLimit {

    /**
     * Which limit an offer ran out of: its data allowance or its time.
     */
    public enum ExhaustReason {
        DATA, TIME
    }
}
