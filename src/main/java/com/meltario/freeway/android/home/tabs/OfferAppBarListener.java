/*
 * Keeps the owning list fragment's app bar state current and turns pull-to-refresh on only while
 * the bar is fully expanded.
 */
package com.meltario.freeway.android.home.tabs;

import android.support.design.widget.AppBarLayout;

import com.meltario.freeway.android.ui.fragments.OfferPageFragment;

class OfferAppBarListener extends RoamFreeCategoryListFragment.AppBarStateListener {
    final RoamFreeCategoryListFragment fragment;

    OfferAppBarListener(RoamFreeCategoryListFragment fragment) {
        // AppBarStateListener is an inner class of the fragment, so its superclass constructor
        // needs the enclosing fragment as a qualified super call.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(AppBarLayout appBarLayout, OfferPageFragment.AppBarState state) {
        fragment.appBarState = state;
        fragment.setRefreshEnabled(state == OfferPageFragment.AppBarState.EXPANDED);
    }
}
