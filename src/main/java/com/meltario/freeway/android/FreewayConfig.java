/*
 * Supplies keys and endpoint host names for the SDK and connector services. Most getters first
 * read an override from the injected PreferenceStore and use it when it is non-empty. Otherwise
 * they return a built-in value chosen by EnvironmentMode.isProduction() and, for brand-dependent
 * values, also by Brand.getBrand(). getDefaultAppKey and getBrandKey skip the preference lookup
 * and depend only on environment and brand.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import com.d.core.util.Injector;

public class FreewayConfig {

    /**
     * Resolved once when the class is first loaded, so the Injector must already provide a
     * PreferenceStore by then.
     */
    private static PreferenceStore settings = Injector.get(PreferenceStore.class);

    public static String getDefaultAppKey() {
        return EnvironmentMode.isProduction()
            ? "<app-key-prod>"
            : "<app-key-test>";
    }

    public static String getBrandKey() {
        String key = "";
        // An unrecognised brand falls to the default branch and keeps the empty string the method
        // started with.
        switch (Brand.getBrand()) {
            case ROAMFREE:
                key = EnvironmentMode.isProduction()
                    ? "<brand1-key-prod>"
                    : "<brand1-key-test>";
                break;
            case TECAPRO:
                key = EnvironmentMode.isProduction()
                    ? ""
                    : "<brand2-key-test>";
                break;
            case VIOTECH:
                key = EnvironmentMode.isProduction()
                    ? "<brand3-key-prod>"
                    : "<brand3-key-test>";
                break;
            default:
                break;
        }
        return key;
    }

    public static String getDevKey() {
        // A stored value replaces the built-in key. Entries that TextUtils.isEmpty treats as empty
        // or missing fall back to the production or test default.
        String devKey = settings.getString(PreferenceStore.PreferenceKey.DEV_KEY, true);
        if(TextUtils.isEmpty(devKey)){
            return EnvironmentMode.isProduction()
                    ? "<dev-key-prod>"
                    : "<dev-key-test>";
        }
        return devKey;
    }

    public static String getSdkEndPoint() {
        // Same override-then-default rule as getDevKey, applied to the SDK endpoint host.
        String sdkEndPoint = settings.getString(PreferenceStore.PreferenceKey.SDK_END_POINT, true);
        if(TextUtils.isEmpty(sdkEndPoint)){
            return EnvironmentMode.isProduction()
                    ? "sdk-api.example"
                    : "sdk-api-test.example";
        }
        return sdkEndPoint;
    }

    public static String getConnectorDevKey() {
        String devKey = settings.getString(PreferenceStore.PreferenceKey.FREEWAY_CONNECTOR_DEV_KEY, true);
        // Unlike getBrandKey, every brand gets a fallback here, including unknown ones, because
        // the default branch has its own production and test values.
        if(TextUtils.isEmpty(devKey)){
            switch (Brand.getBrand()) {
                case ROAMFREE:
                    devKey = EnvironmentMode.isProduction()
                            ? "<connector-dev-key-brand1-prod>"
                            : "<connector-dev-key-brand1-test>";
                    break;
                case TECAPRO:
                    devKey = EnvironmentMode.isProduction()
                            ? "<connector-dev-key-brand2-prod>"
                            : "<connector-dev-key-brand2-test>";
                    break;
                case VIOTECH:
                    devKey = EnvironmentMode.isProduction()
                            ? "<connector-dev-key-brand3-prod>"
                            : "<connector-dev-key-brand3-test>";
                    break;
                default:
                    devKey = EnvironmentMode.isProduction()
                            ? "<connector-dev-key-default-prod>"
                            : "<connector-dev-key-default-test>";
                    break;
            }
        }
        return devKey;
    }

    public static String getConnectorEndPoint() {
        // Connector host for the current environment; a stored override takes precedence.
        String endPoint = settings.getString(PreferenceStore.PreferenceKey.FREEWAY_CONNECTOR_END_POINT, true);
        if(TextUtils.isEmpty(endPoint)){
            return EnvironmentMode.isProduction()
                    ? "connector-api.example"
                    : "connector-api-test.example";
        }
        return endPoint;
    }

    public static String getProdConnectorDevKey() {
        // Reads a separate preference from getConnectorDevKey, so the two keys can be overridden
        // independently.
        String devKey = settings.getString(PreferenceStore.PreferenceKey.FREEWAY_PROD_CONNECTOR_DEV_KEY, true);
        if(TextUtils.isEmpty(devKey)){
            return EnvironmentMode.isProduction()
                    ? "<connector-dev-key-default-test>"
                    : "<connector-dev-key-default-test>";
        }
        return devKey;
    }

    public static String getProdConnectorEndPoint() {
        // Unlike getConnectorEndPoint, the production branch here has its own host, while the test
        // branch shares the connector test host.
        String endPoint = settings.getString(PreferenceStore.PreferenceKey.FREEWAY_PROD_CONNECTOR_END_POINT, true);
        if(TextUtils.isEmpty(endPoint)){
            return EnvironmentMode.isProduction()
                    ? "connector-api-prod.example"
                    : "connector-api-test.example";
        }
        return endPoint;
    }
}
