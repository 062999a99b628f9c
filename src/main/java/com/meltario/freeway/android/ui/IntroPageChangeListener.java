/*
 * Keeps the intro screen's indicator and navigation labels in step with the selected pager page,
 * and leaves the scroll callbacks empty. On the last page the skip text is hidden and the labels
 * switch to done and return. Any other page restores the skip text and both next labels.
 */
package com.meltario.freeway.android.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.R;

class IntroPageChangeListener implements ViewPager.OnPageChangeListener{
    final IntroActivity activity;

    IntroPageChangeListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

        activity.updateIndicator(i);

        // The last page hides 'skip' and turns 'next' into 'done'.
        if (i == activity.indicatorCount - 1) {
            // INVISIBLE rather than GONE keeps the skip text's space, so the layout does not shift
            // when the last page is reached.
            activity.skipText.setVisibility(View.INVISIBLE);
            activity.nextText.setText(AppUtils.getStringResource(R.string.done));
            activity.nextButton.setText(AppUtils.getStringResource(R.string.return_text));

        } else {
            activity.nextButton.setText(AppUtils.getStringResource(R.string.next));
            activity.nextText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.next),
                    CaseFormatter.CaseMode.INITAL_CAPS_CASE));
            activity.skipText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
