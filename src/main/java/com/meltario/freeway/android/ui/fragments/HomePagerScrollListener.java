/*
 * Keeps the page indicator in step with the pager. A newly selected page is highlighted, stored as
 * currentPosition and scrolled into view. Refresh is allowed only while the pager is idle.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.v4.view.ViewPager;

class HomePagerScrollListener implements ViewPager.OnPageChangeListener {
    final OfferCategoryListFragment fragment;

    HomePagerScrollListener(OfferCategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {

        fragment.highlightIndicator(i);
        fragment.currentPosition = i;
        fragment.scrollIndicatorIntoView(fragment.currentPosition);


    }

    @Override
    public void onPageScrollStateChanged(int state) {
        fragment.setRefreshEnabled(state == ViewPager.SCROLL_STATE_IDLE);
    }
}
