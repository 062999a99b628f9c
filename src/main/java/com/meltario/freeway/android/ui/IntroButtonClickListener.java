/*
 * Routes the intro pager's buttons by view ID to one of three actions: go to the next page, leave
 * at the end, or skip. Each way out checks the launching intent's isFromHelp extra. When the extra
 * is true, the activity returns RESULT_OK to its caller and finishes. Otherwise it opens the
 * dashboard. Only the tv_next finish and the tv_skip path record an intro outcome before leaving.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.view.View;

import com.meltario.freeway.android.R;

class IntroButtonClickListener implements View.OnClickListener {
    final IntroActivity activity;

    IntroButtonClickListener(IntroActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        int i = view.getId();
        // The last page index is indicatorCount - 1, so with 3 indicators the leave branches run
        // on page 2 and pages 0 and 1 advance.
        int pageNo = activity.viewPager.getCurrentItem();
        if (i == R.id.next) {
            if (pageNo == activity.indicatorCount - 1) {
                if(activity.getIntent().getBooleanExtra("isFromHelp", false)) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else{
                    activity.openDashboard();
                }
            } else {
                activity.viewPager.setCurrentItem(++pageNo);
            }
        } else if (i == R.id.tv_next) {
            if (pageNo == activity.indicatorCount - 1) {
                if(activity.getIntent().getBooleanExtra("isFromHelp", false)) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else{
                    activity.trackIntroAction(IntroActivity.IntroOutcome.DONE.name(), 0);
                    activity.openDashboard();
                }
            } else {
                activity.viewPager.setCurrentItem(++pageNo);
            }
        } else if (i == R.id.tv_skip) {
            if(activity.getIntent().getBooleanExtra("isFromHelp", false)) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else{
                // Skips report the 1-based page the user left from, so skipping on page index 0
                // records 1. A finish through tv_next records 0.
                activity.trackIntroAction(IntroActivity.IntroOutcome.SKIPPED.name(), pageNo+1);
                activity.openDashboard();
            }
        } else if (i == R.id.got_it_button) {
            if(activity.getIntent().getBooleanExtra("isFromHelp", false)) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else{
                activity.openDashboard();
            }
        }
    }
}
