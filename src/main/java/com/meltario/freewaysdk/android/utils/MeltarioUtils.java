package com.meltario.freewaysdk.android.utils;

/**
 * Flags the eligibility flow sets for the proxy authentication.
 */
public class MeltarioUtils {

    private static volatile boolean customAuthToken;
    private static volatile boolean shouldUseFreewayXorKey;

    public static void setCustomAuthToken(boolean custom) {
        customAuthToken = custom;
    }

    public static void setShouldUseFreewayXorKey(boolean useFreewayKey) {
        shouldUseFreewayXorKey = useFreewayKey;
    }
}
