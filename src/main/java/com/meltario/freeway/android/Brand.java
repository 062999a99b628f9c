/*
 * Holds the brand fixed at class load and derives brand-specific settings from it. These are a
 * build name chosen by brand and by a development flag read from resources, and the pair of
 * account strings passed to CleverTap's e.a for the stored country code. They also include
 * per-brand checks, such as whether to auto-detect a phone number for an ISO country. The build
 * type is cached in a static field the first time a Context is supplied, so later calls may pass
 * null.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.text.TextUtils;

import com.d.core.app.ContextApplication;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.util.FreewayTypes;

/**
 * Class manage the brand specific configuration
 *
 */
public class Brand {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB,
            Brand.class.getSimpleName());
    /**
     * Starts as MELTARIO and is overwritten by the static block. Because it is public and
     * non-final, other code can also reassign it.
     */
    public static BrandType brand = BrandType.MELTARIO;

    // Picks the brand matching the build flavor
    static {
        // Each test compares a constant's own name, not a build value, with the literal roamfree,
        // ignoring case. TECAPRO fails and ROAMFREE matches, so brand becomes ROAMFREE and the
        // remaining branches are never reached.
        if (BrandType.TECAPRO.name().equalsIgnoreCase("roamfree")) {
            brand = BrandType.TECAPRO;
        } else if (BrandType.ROAMFREE.name().equalsIgnoreCase("roamfree")) {
            brand = BrandType.ROAMFREE;
        } else if (BrandType.VIOTECH.name().equalsIgnoreCase("roamfree")) {
            brand = BrandType.VIOTECH;
        } else {
            brand = BrandType.MELTARIO;
        }
    }

    /**
     * Stays null until resolveBuildName first sees a non-null Context. Once set it is never read
     * from resources again.
     */
    private static BuildType buildType = null;

    public static BrandType getBrand() {

        return brand;
    }

    public static String getBuildName(Context context) {
        BuildName buildName = resolveBuildName(context);
        return buildName != null ? buildName.getName() : null;
    }

    /**
     * The preference store argument is not consulted; the key comes from FreewayConfig alone.
     */
    public static String getAppKey(PreferenceStore preferenceStore) {
        return FreewayConfig.getBrandKey();
    }

    public static void applyCountryConfig(PreferenceStore settings) {
        // When no country code is stored, nothing below runs: no account pair is chosen, the flag
        // stays unchanged and no token update starts.
        String code = settings.getString(PreferenceStore.PreferenceKey.COUNTRY_CODE, true);
        if (!TextUtils.isEmpty(code)) {
            // A stored code equal to the South Africa dialing code takes precedence over the brand
            // and selects the same account pair for every brand.
            if (code.equalsIgnoreCase(FreewayTypes.CountryCode.South_Africa.getDialingCode())) {
                com.clevertap.android.sdk.e.a("YOUR_CLEVERTAP_ACCOUNT_ID_SA", "YOUR_CLEVERTAP_TOKEN_SA");
            } else {
                switch (brand) {
                    case TECAPRO:
                        com.clevertap.android.sdk.e.a("YOUR_CLEVERTAP_ACCOUNT_ID_TECAPRO", "YOUR_CLEVERTAP_TOKEN_TECAPRO");
                        break;
                    case VIOTECH:
                        com.clevertap.android.sdk.e.a("YOUR_CLEVERTAP_ACCOUNT_ID_VIOTECH", "YOUR_CLEVERTAP_TOKEN_VIOTECH");
                        break;
                    case ROAMFREE:
                        com.clevertap.android.sdk.e.a("YOUR_CLEVERTAP_ACCOUNT_ID_ROAMFREE", "YOUR_CLEVERTAP_TOKEN_ROAMFREE");
                        break;
                    case MELTARIO:
                    default:
                        com.clevertap.android.sdk.e.a("YOUR_CLEVERTAP_ACCOUNT_ID", "YOUR_CLEVERTAP_TOKEN");
                        break;
                }
            }

            // Reached only after some account pair was chosen, so the flag and the token update
            // follow any non-empty country code.
            AppUtils.clevertapEnabled = true;
            FcmTokenService.updateToken(ContextApplication.getContext());
        }
    }

    public enum BrandType {
        MELTARIO("Freeway"),
        TECAPRO("Tecapro"),
        VIOTECH("Zronet"),
        ROAMFREE("Roamfree");

        String displayName;

        BrandType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private enum BuildType {
        DEV,
        PROD
    }

    public enum BuildName {
        FREEWAYDEV("185f156c37385a422c5b2c1e55560a272136554f6d542b19095f11266a255140"),
        FREEWAY("185f156c37385a422c5b2c1e55560a272136554f6d542b19095f1126"),
        TECAPRODEV("185f156c37385a422c5b2c1e55560a272136554f6d542b19095f11266a2551406d41201e1a400a2d"),
        TECAPRO("185f156c37385a422c5b2c1e55560a272136554f6d542b19095f11266a35515522453712"),
        ROAMFREEDEV("0b5856212b2c1a452e5437095562172329074653261b21180d"),
        ROAMFREE("0b5856212b2c1a452e543709556217232907465326"),
        VIOTECHDEV("1c5856212b2c1a402a5a311818585638362e5a53371b21180d"),
        VIOTECH("1c5856212b2c1a402a5a311818585638362e5a5337");

        private String name;

        BuildName(String name) {
            // Each constant keeps the result of xorDecodeHex on its hex argument, decoded once
            // when the enum loads, and getName returns that decoded text.
            this.name = AppUtils.xorDecodeHex(name);
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Example: with brand ROAMFREE and R.bool.is_development true on the first call, buildType
     * becomes DEV and ROAMFREEDEV is returned. If the first call passes a null Context, buildType
     * stays null and the method returns null.
     */
    private static BuildName resolveBuildName(Context context) {
        BuildName buildName = null;
        boolean isDevelopment = false;
        if (context != null && buildType == null) {
            // Read only while buildType is unset. On later calls isDevelopment stays false in the
            // log line below, even for DEV builds.
            isDevelopment = context.getResources().getBoolean(R.bool.is_development);
            buildType = isDevelopment ? BuildType.DEV : BuildType.PROD;
        }

        if (buildType != null) {
            switch (brand) {
                case TECAPRO:
                    buildName = buildType == BuildType.DEV ? BuildName.TECAPRODEV : BuildName.TECAPRO;
                    break;
                case VIOTECH:
                    buildName = buildType == BuildType.DEV ? BuildName.VIOTECHDEV : BuildName.VIOTECH;
                    break;
                case ROAMFREE:
                    buildName = buildType == BuildType.DEV ? BuildName.ROAMFREEDEV : BuildName.ROAMFREE;
                    break;
                case MELTARIO:
                default:
                    buildName = buildType == BuildType.DEV ? BuildName.FREEWAYDEV : BuildName.FREEWAY;
                    break;
            }
        }

        FileLogger.logInfo(TAG, "Brand Name: " + brand + " , Build Type: " + buildType +
                " , Build Name: " + buildName + " , isDevelopment: " + isDevelopment);

        return buildName;

    }

    public static boolean isRoamfree() {
        return brand == BrandType.ROAMFREE;
    }

    /** The partner brands that run on the shared client (not the default one). */
    public static boolean isSecondaryBrand() {
        return brand == BrandType.TECAPRO || brand == BrandType.VIOTECH;
    }

    public static boolean isDefaultBrand() {
        return brand == BrandType.MELTARIO;
    }

    /**
     * Other brands check only their own ISO country code, case-insensitively; MELTARIO checks
     * every code, including null.
     */
    public static boolean shouldCheckAutoDetectNumber(String isoCode) {
        BrandType type = getBrand();
        FileLogger.logInfo(TAG, "shouldCheckAutoDetectNumber => Brand Name : " + type + ","
                + "isoCode : " + isoCode);
        boolean shouldCheck = true;
        switch (type) {
            case TECAPRO:
                // A null isoCode makes equalsIgnoreCase return false, so each partner brand skips
                // the check in that case.
                shouldCheck = "VN".equalsIgnoreCase(isoCode);
                break;
            case VIOTECH:
                shouldCheck = "GH".equalsIgnoreCase(isoCode);
                break;
            case ROAMFREE:
                shouldCheck = "PH".equalsIgnoreCase(isoCode);
                break;
            case MELTARIO:
            default:
                break;
        }

        return shouldCheck;
    }
}
