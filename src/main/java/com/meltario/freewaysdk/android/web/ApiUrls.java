/*
 * Resolves the host names and path prefixes used to build SDK web requests, chosen by carrier
 * type. Each host getter returns a static override set through its setter, or else a fixed default
 * that may depend on SdkSettings.isDevelopment(). getHostForType and getPathForType pair up case
 * by case: FREEWAY_CONNECTOR, GENERIC, and VERIZON/ATT each select one host and one path.
 * getProtocol supplies the scheme a caller prepends. Overrides are plain static fields, so a
 * setter call affects every later lookup in the process.
 */
package com.meltario.freewaysdk.android.web;

import android.text.TextUtils;

import com.meltario.freewaysdk.android.CarrierFilter;
import com.meltario.freewaysdk.android.base.SdkSettings;

public class ApiUrls {
    /**
     * Overrides for the host getters. A null or empty value makes the getter fall back to its
     * built-in default, so passing null or "" to a setter restores the default.
     */
    private static String genericHost = null;
    private static String baseUrl = null;
    private static String connectorHost = null;
    private static String attHost = null;

    public static String getAttProxyHost() {
        return "proxytfd.mobile.att.net";
    }

    public static String getGenericHost() {
        String genHost;
        if (TextUtils.isEmpty(genericHost)) {
            if (SdkSettings.isDevelopment()) {
                genHost = "sandbox.service.example";
            } else {
                genHost = "sandbox.service.example";
            }
        } else {
            genHost = genericHost;
        }
        return genHost;
    }

    /**
     * A null type, and any type outside the listed cases, resolves to getBaseUrl(), which unlike
     * the other hosts already ends in a path. VERIZON and ATT share the ATT host.
     */
    public static String getHostForType(CarrierFilter.CarrierType carrierType) {
        String host;
        if (carrierType != null) {
            switch (carrierType) {
                case FREEWAY_CONNECTOR:
                    host = getConnectorHost();
                    break;
                case GENERIC:
                    host = getGenericHost();
                    break;

                case VERIZON:
                case ATT:
                    host = getAttHost();
                    break;
                default:
                    host = getBaseUrl();
                    break;
            }
        } else {
            host = getBaseUrl();
        }
        return host;
    }

    public static String getTestHost() {
        String testHost = "";
        if (SdkSettings.isDevelopment()) {
        }
        testHost = "sandbox.service.example";

        return testHost;
    }

    public static String getConnectorHost() {
        String baseUrl = connectorHost;
        if (TextUtils.isEmpty(baseUrl)) {
            if (SdkSettings.isDevelopment()) {
                baseUrl = "dev-gateway.service.example";
            } else {
                baseUrl = "gateway.service.example";
            }
        }
        return baseUrl;
    }

    public static void setGenericHost(String para) {
        genericHost = para;
    }

    public static void setBaseUrl(String para) {
        baseUrl = para;
    }

    public static void setConnectorHost(String para) {
        connectorHost = para;
    }

    public static void setAttHost(String para) {
        attHost = para;
    }

    public static String getBaseUrl() {
        // The local variable shadows the field, so the field is read through the class name. With
        // no override the result is the generic host plus the click2sdx v1 path, e.g.
        // "sandbox.service.example/click2sdx/sdk/v1/", with no scheme.
        String baseUrl = ApiUrls.baseUrl;
        if (TextUtils.isEmpty(ApiUrls.baseUrl)) {
            baseUrl = getGenericHost() + "/click2sdx/sdk/v1/";
        }
        return baseUrl;
    }

    public static String getAttHost() {
        String baseUrl = attHost;
        if (TextUtils.isEmpty(baseUrl)) {
            if (SdkSettings.isDevelopment()) {
                baseUrl = "dev-gateway.service.example";
            } else {
                baseUrl = "carrier-gateway.service.example";
            }
        }
        return baseUrl;
    }

    /**
     * This is the only path that changes with the development flag. In development it equals
     * getFreewayPath().
     */
    public static String getDefaultSdkPath() {
        if (SdkSettings.isDevelopment()) {
            return "/freeway/sdk/v.122316/";
        }
        return "/freeway/sdk/v1/";
    }

    public static String getClick2SdxPath() {
        return "/click2sdx/sdk/v.122316/";
    }

    public static String getFreewayPath() {
        return "/freeway/sdk/v.122316/";
    }

    public static String getEmptyPath() {
        return "";
    }

    /**
     * Mirrors the cases of getHostForType, but a null or unlisted type yields the empty path
     * instead of a fallback. That pairs with the host from getBaseUrl(), which already carries its
     * own path.
     */
    public static String getPathForType(CarrierFilter.CarrierType carrierType) {
        String path = "";
        if (carrierType != null) {
            switch (carrierType) {
                case FREEWAY_CONNECTOR:
                    path = getFreewayPath();
                    break;
                case GENERIC:
                    path = getClick2SdxPath();
                    break;

                case VERIZON:
                case ATT:
                    path = getDefaultSdkPath();
                    break;
                default:
                    path = getEmptyPath();
                    break;
            }
        }
        return path;
    }

    public static String getProtocol(boolean isHttps) {
        return isHttps ? "https://" : "http://";
    }
}
