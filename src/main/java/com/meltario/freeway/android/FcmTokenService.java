package com.meltario.freeway.android;

import android.content.Context;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;

/**
 * Push token upkeep. This build holds no push-messaging SDK, so there is no token to refresh.
 */
public class FcmTokenService {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "FcmTokenService");

    public static void updateToken(Context context) {
        FileLogger.logInfo(TAG, "No push messaging service in this build; no token to update");
    }
}
