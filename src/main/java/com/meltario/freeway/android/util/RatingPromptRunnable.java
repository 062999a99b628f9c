/*
 * Posted by AppRatingHelper when a prompt comes too soon after launch, it rechecks sponsorship
 * eligibility before opening the rating screen.
 */
package com.meltario.freeway.android.util;

final class RatingPromptRunnable implements Runnable {
    @Override
    public void run() {
        if (!AppRatingHelper.sdkManager.isEligibleForSponsorship()) {
            AppRatingHelper.launchRatingScreen();
        }
    }
}
