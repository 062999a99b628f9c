/*
 * Copies app bar state changes into the home fragment and allows refresh only while the bar is
 * fully expanded.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.design.widget.AppBarLayout;

class HomeOffsetChangedListener extends OfferCategoryListFragment.AppBarOffsetListener {
    final OfferCategoryListFragment fragment;

    HomeOffsetChangedListener(OfferCategoryListFragment fragment) {
        // AppBarOffsetListener is an inner class, so it needs this enclosing fragment instance.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onAppBarStateChanged(AppBarLayout appBarLayout, OfferPageFragment.AppBarState state) {
        fragment.appBarState = state;
        fragment.setRefreshEnabled(state == OfferPageFragment.AppBarState.EXPANDED);
    }
}
