/*
 * Runnable that shows a short toast with the stored message through SdkUtils.showToast, forcing
 * display when SdkLogTags.IS_DEVELOPMENT is true.
 */
package com.meltario.freewaysdk.android.utils;

import android.content.Context;
import android.widget.Toast;

import com.meltario.freewaysdk.android.base.SdkLogTags;

final class ToastTask implements Runnable {
    final Context appContext;
    final String message;

    ToastTask(Context c, String message) {
        this.appContext = c;
        this.message = message;
    }

    @Override
    public void run() {
        SdkUtils.showToast(appContext, message, Toast.LENGTH_SHORT,
                SdkLogTags.IS_DEVELOPMENT);
    }
}
