/*
 * Keeps the list fragment's indicator and current index in step with the offer pager.
 * Pull-to-refresh stays enabled only while the pager is at rest.
 */
package com.meltario.freeway.android.home.tabs;

import android.support.v4.view.ViewPager;

class OfferPagerListener implements ViewPager.OnPageChangeListener {
    final RoamFreeCategoryListFragment fragment;

    OfferPagerListener(RoamFreeCategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        fragment.highlightIndicator(i);
        // The index is stored before scrolling so the indicator scroll uses the newly selected
        // page.
        fragment.currentOfferIndex = i;
        fragment.scrollToIndicator(fragment.currentOfferIndex);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        boolean isActive = false;
        // Scroll state 0 is ViewPager's idle state. Refresh is disabled while the pager is being
        // dragged (1) or settling (2).
        if (i == 0) {
            isActive = true;
        }
        fragment.setRefreshEnabled(isActive);
    }
}
