package com.meltario.freewaysdk.android.base;

import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.SdkUtils;

/**
 * Shared log prefix, tag and environment flag of the SDK
 */
public class SdkLogTags {
    public final static String LOG_PREFIX = SdkUtils.decryptHexString("") + " ";
    public final static String ELIGIBILITY_TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, "ELIGIBILITY_FLOW");
    public final static boolean IS_DEVELOPMENT = SdkSettings.isDevelopment();
}
