/*
 * When the offer pager settles on a page, takes that page's tab from visibleTabs, marks it as
 * selected, and refreshes the fragment's content. Scroll callbacks do nothing.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.v4.view.ViewPager;

class HomePageSelectedListener implements ViewPager.OnPageChangeListener {
    final OfferCategoryListFragment fragment;

    HomePageSelectedListener(OfferCategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        fragment.selectedTab = fragment.visibleTabs.get(i);
        fragment.updateTabSelection(fragment.selectedTab);
        fragment.refreshContent(true);

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
