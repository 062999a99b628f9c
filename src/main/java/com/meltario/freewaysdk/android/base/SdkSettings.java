/*
 * Holds the SDK's configuration in static fields shared by the whole process, keeping separate
 * host, port, local port, IP, timeout and secondary-host values for development and production.
 * Most accessors take an isDevelopment flag to choose the side. The timeout accessors instead
 * choose by the current environment string, so setEnvironment has to come before setting or
 * reading timeouts for the intended side.
 */
package com.meltario.freewaysdk.android.base;

import android.text.TextUtils;

public class SdkSettings {
    private static String productionHost;
    private static String developmentHost;
    private static int productionPort = 443;
    private static int localPort = 443;
    private static int developmentPort = 443;
    private static int developmentLocalPort = 443;
    private static String productionIp;
    private static String developmentIp;
    private static String endpoint;
    private static String accountId;
    private static String domain;
    /**
     * Defaults to production; only setEnvironment changes it, and each check against it ignores
     * case.
     */
    private static String environment = "production";
    private static String secondaryProductionHost;
    private static String secondaryDevelopmentHost;
    private static String appId;
    public static int logLevel = -1;
    /**
     * The timeouts stay -1 until they are set; each side keeps its own value.
     */
    private static int productionConnectTimeout = -1;
    private static int developmentConnectTimeout = -1;
    private static int productionReadTimeout = -1;
    private static int developmentReadTimeout = -1;

    public static final CharSequence sdkName = "freeway";
    /**
     * Fixed at ALWAYS, so getPolicy returns that mode on every call.
     */
    private static final SdkMode policy = SdkMode.ALWAYS;

    private static boolean useAppLevelId;

    public static void setUseAppLevelId(boolean useAppLevel) {
        useAppLevelId = useAppLevel;
    }

    public static SdkMode getPolicy() {
        return policy;
    }

    public static void setDomain(String domain) {
        SdkSettings.domain = domain;
    }

    public static String getDomain() {
        return SdkSettings.domain;
    }

    public static void setHost(String host, boolean isDevelopment) {
        if(isDevelopment) {
            developmentHost = host;
        } else {
            SdkSettings.productionHost = host;
        }
    }

    public static String getHost(boolean isDevelopment) {
        return isDevelopment ? developmentHost : SdkSettings.productionHost;
    }

    public static int getPort(boolean isDevelopment) {
        return isDevelopment ? developmentPort : SdkSettings.productionPort;
    }

    public static void setPort(int port, boolean isDevelopment) {
        if(isDevelopment) {
            developmentPort = port;
        } else {
            SdkSettings.productionPort = port;
        }
    }

    /**
     * Writes to the side chosen by the environment at the moment of the call. A call made before
     * setEnvironment(false) sets the production timeout even when development is intended.
     */
    public static void setConnectTimeout(int time) {
        if ("development".equalsIgnoreCase(environment)) {
            developmentConnectTimeout = time;
        } else {
            productionConnectTimeout = time;
        }
    }

    public static void setReadTimeout(int time) {
        if ("development".equalsIgnoreCase(environment)) {
            developmentReadTimeout = time;
        } else {
            productionReadTimeout = time;
        }
    }

    public static void setIpAddress(String ipAddress, boolean isDevelopment) {
        if(isDevelopment) {
            developmentIp = ipAddress;
        } else {
            productionIp = ipAddress;
        }
    }

    public static String getIpAddress(boolean isDevelopment) {
        return isDevelopment ? developmentIp : productionIp;
    }

    public static void setLocalPort(int localPort, boolean isDevelopment) {
        if(isDevelopment) {
            developmentLocalPort = localPort;
        } else {
            SdkSettings.localPort = localPort;
        }
    }

    public static int getLocalPort(boolean isDevelopment) {
        return isDevelopment ? developmentLocalPort : SdkSettings.localPort;
    }

    /**
     * Reads the side chosen by the current environment, so switching environments changes the
     * result without any new setter call.
     */
    public static int getConnectTimeout() {
        return "development".equalsIgnoreCase(environment) ? developmentConnectTimeout : productionConnectTimeout;
    }

    public static int getReadTimeout() {
        return "development".equalsIgnoreCase(environment) ? developmentReadTimeout : productionReadTimeout;
    }

    public static void setEndpoint(String endpoint) {
        SdkSettings.endpoint = endpoint;
    }

    /**
     * Null and empty both come back as "", so callers get a non-null string.
     */
    public static String getEndpoint() {
        String endpoint = SdkSettings.endpoint;

        return TextUtils.isEmpty(endpoint) ? "" : endpoint;
    }

    public static void setAccountId(String accountId) {
        SdkSettings.accountId = accountId;
    }

    /**
     * Same null-to-empty rule as getEndpoint.
     */
    public static String getAccountId() {
        String accountId = SdkSettings.accountId;

        return TextUtils.isEmpty(accountId) ? "" : accountId;
    }

    /**
     * SdkLogTags.IS_DEVELOPMENT copies this result once, when that class loads, so a later
     * setEnvironment does not change that constant.
     */
    public static boolean isDevelopment() {
        return environment.equalsIgnoreCase("development");
    }

    /**
     * Sets environment for env specific resources
     * @param production True is production, false is development
     */
    public static void setEnvironment(boolean production) {
        // Each call replaces the previous choice, leaving environment as exactly one of the two
        // strings.
        if(production) {
            environment = "production";
        } else {
            environment = "development";
        }
    }

    public static void setSecondaryHost(String host, boolean isDevelopment) {
        if(isDevelopment) {
            secondaryDevelopmentHost = host;
        } else {
            secondaryProductionHost = host;
        }
    }

    public static String getSecondaryHost(boolean isDevelopment) {
        return isDevelopment ? secondaryDevelopmentHost : secondaryProductionHost;
    }

    public static void setAppId(String appId) {
        SdkSettings.appId = appId;
    }

    /**
     * Predefined client policies of the SDK
     */
    public enum SdkMode {
        /**
         * Of these modes, only ALWAYS is used in this class, as the fixed policy.
         */
        NEVER,

        ALWAYS,

        SANDBOX,

        PRODUCTION
    }
}
