/*
 * Responds to tab page swipes by making the swiped-to category the fragment's selected tab, then
 * updates the navigation index and reloads offers.
 */
package com.meltario.freeway.android.home.tabs;

import android.support.v4.view.ViewPager;

import com.meltario.freeway.android.AppUtils;

class TabPagerListener implements ViewPager.OnPageChangeListener {
    final RoamFreeCategoryListFragment fragment;

    TabPagerListener(RoamFreeCategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // navigationItems maps pager position to category, so the position is cast back to its
        // category. It is stored first because the two calls below read selectedTab.
        fragment.selectedTab = (AppUtils.OfferCategory) fragment.navigationItems.get(i);
        fragment.changeNavigationIndex(fragment.selectedTab);
        fragment.refreshOffers(true);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }
}
