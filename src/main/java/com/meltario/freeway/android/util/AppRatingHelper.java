/*
 * Tracks launches in the preference store and decides when to show a Play Store rating prompt. The
 * first prompt comes at 3 launches. Later prompts need 10 launches and 5 days since the last one.
 * Each allowed prompt also needs at least 20 ms since the recorded launch time, or it is re-run
 * later on a Handler. A do-not-show flag stops both counting and prompting, and
 * sponsorship-eligible users never get the screen.
 */
package com.meltario.freeway.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.R;

/**
 * Helper class for rating the application on Google Play
 */
public class AppRatingHelper {
    /**
     * Both dependencies are fetched once, when the class is first loaded.
     */
    private static PreferenceStore settings = Injector.get(PreferenceStore.class);
    /**
     * Package-private so the delayed RatingPromptRunnable can recheck sponsorship eligibility.
     */
    static FreewaySdkManager sdkManager = Injector.get(FreewaySdkManager.class);

    /**
     * Opens this app's page in the Play Store, falling back to the web page.
     */
    public static void openPlayStore(Activity context) {

        // create intent for this app's store page
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The market scheme is tried first so the store app opens. The https page is used only if
        // no activity accepts it.
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));

        // check if Google play path is available
        if (!tryStartActivity(context, intent)) {

            // use fallback to open the web page
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));

            // check if web path is available
            if (!tryStartActivity(context, intent)) {
                // notify if no applications can handle the intent
                Toast.makeText(context, context.getResources().getString(R.string.market_app_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Check if activity can be started.
     */
    private static boolean tryStartActivity(Activity context, Intent intent) {
        // Returns false only when no activity can handle the intent. Other exceptions propagate.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    public static void dismissRatingPrompt() {
        // Once set, recordAppLaunch stops counting and showRatingIfNeeded does nothing.
        settings.putBoolean(PreferenceStore.PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, true, true);
    }

    /**
     * Checks if the Play store rating prompt should be shown to the user.
     */
    private static boolean shouldShowRatingPrompt() {
        long launchCount = settings.getLong(PreferenceStore.PreferenceKey.APPLICATION_LAUNCH_COUNT, true);

        // check if the prompt was already shown
        boolean ratingAlreadyShown = settings.getBoolean(PreferenceStore.PreferenceKey.RATE_REVIEW_ALREADY_SHOWN, true);
        // Example: on the 3rd launch with no prior prompt, 3 >= 3 passes. After one prompt, 3 < 10
        // fails until the 10th launch.
        long shouldBe = ratingAlreadyShown ? 10 : 3;

        Long lastLaunchTime = settings.getLong(PreferenceStore.PreferenceKey.RATE_REVIEW_LAST_SHOWN_TIME, true);

        if (launchCount >= shouldBe) {
            // check ratingAlreadyShown
            if (ratingAlreadyShown) {
                // check time
                if (System.currentTimeMillis() >= lastLaunchTime + 432000000) { // if lastLaunchTime is 5 days before
                    // The shown time is saved before the 20 ms check, so a deferred prompt also
                    // starts the next 5-day wait.
                    settings.putLong(PreferenceStore.PreferenceKey.RATE_REVIEW_LAST_SHOWN_TIME, System.currentTimeMillis(), true);

                    long launchTime = settings.getLong(PreferenceStore.PreferenceKey.APP_LAUNCH_TIME, true);
                    long timeDiff = System.currentTimeMillis() - launchTime;
                    // timeDiff is the number of milliseconds since recordAppLaunch stored
                    // APP_LAUNCH_TIME. Below 20 ms this method returns false and the prompt is
                    // posted for the remainder instead. For example, 5 ms elapsed posts it after
                    // 15 ms.
                    if (timeDiff >= 20) {
                        return true;
                    } else {
                        scheduleRatingCheck(timeDiff);
                    }
                }
            } else {
                // The first prompt marks itself shown right away, which raises the next threshold
                // to 10 launches.
                settings.putLong(PreferenceStore.PreferenceKey.RATE_REVIEW_LAST_SHOWN_TIME, System.currentTimeMillis(), true);
                settings.putBoolean(PreferenceStore.PreferenceKey.RATE_REVIEW_ALREADY_SHOWN, true, true);
                long launchTime = settings.getLong(PreferenceStore.PreferenceKey.APP_LAUNCH_TIME, true);
                long timeDiff = System.currentTimeMillis() - launchTime;
                if (timeDiff >= 20) {
                    return true;
                } else {
                    scheduleRatingCheck(timeDiff);
                }
            }
        }

        return false;
    }

    private static void scheduleRatingCheck(long timeDiff) {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new RatingPromptRunnable(), (20 - timeDiff));
    }

    /**
     * Stores the application launch count and launch time.
     */
    public static void recordAppLaunch() {
        // Each launch increments the counter and overwrites the launch time read by
        // shouldShowRatingPrompt.
        if (!settings.getBoolean(PreferenceStore.PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, true)) {
            long launchCount = settings.getLong(PreferenceStore.PreferenceKey.APPLICATION_LAUNCH_COUNT, true);
            launchCount++;
            settings.putLong(PreferenceStore.PreferenceKey.APPLICATION_LAUNCH_COUNT, launchCount, true);
            settings.putLong(PreferenceStore.PreferenceKey.APP_LAUNCH_TIME, System.currentTimeMillis(), true);

        }
    }

    public static void showRatingIfNeeded() {
        if (!settings.getBoolean(PreferenceStore.PreferenceKey.RATE_REVIEW_DO_NOT_SHOW_AGAIN, true)) {
            if (shouldShowRatingPrompt()) {
                // Sponsorship eligibility is checked last, after shouldShowRatingPrompt has
                // already recorded the prompt as shown.
                if (!sdkManager.isEligibleForSponsorship()) {
                    launchRatingScreen();
                }
            }
        }
    }

    static void launchRatingScreen() {
        Intent intent = new Intent();
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.meltario.freeway.android.ui.rating.ui.roamfree");
        Context context = BaseFreewayApplicationLib.getContext();
        if (context != null) {
            context.startActivity(intent);
        }
    }
}
