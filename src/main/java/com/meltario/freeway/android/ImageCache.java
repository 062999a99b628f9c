package com.meltario.freeway.android;

import android.widget.ImageView;

import com.b.a.g_2;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

/**
 * Loads images and clears the image cache at most once a day.
 */
public class ImageCache {

    /**
     * Loads the image at the given url into the view.
     *
     * @param modelUrl
     * @param view
     */
    public static void loadImage(String modelUrl, ImageView view) {
        // Nothing is loaded when there is no application context.
        if (ContextApplication.getContext() != null)
            g_2
                .b(ContextApplication.getContext())
                .a(modelUrl)
                .a(view);
    }

    /**
     * clears the image cache, at most once every 24 hours.
     */
    public static void clearExpiredCache() {
        // isCacheClearDue runs first and stores the new time, so a due clear is used up even if
        // the context is null.
        if (isCacheClearDue() && ContextApplication.getContext() != null) {
            g_2.a(ContextApplication.getContext()).g();
            // The second cache call runs on its own thread.
            new CacheClearThread().start();
        }
    }

    private static boolean isCacheClearDue() {
        PreferenceStore sharedPreferenceStore = Injector.get(PreferenceStore.class);
        long currentTime = System.currentTimeMillis();
        long cacheClearSeceduledTime = sharedPreferenceStore.getLong(PreferenceKey.LAST_CLEAR_CACHE_TIME, true);
        // 0 means no time is stored yet; the first call starts the 24-hour window instead of
        // clearing.
        if (cacheClearSeceduledTime == 0) {
            sharedPreferenceStore.putLong(PreferenceKey.LAST_CLEAR_CACHE_TIME, currentTime, true);
            cacheClearSeceduledTime = currentTime;
        }
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
        if (currentTime >= cacheClearSeceduledTime + 24 * 60 * 60 * 1000) {
            sharedPreferenceStore.putLong(PreferenceKey.LAST_CLEAR_CACHE_TIME, currentTime, true);
            return true;
        }
        return false;
    }
}
