/*
 * Routes clicks on the home offer screen. The counter opens the top-up activity, the reward status
 * bar jumps to the active tab, and the two pager containers hide the keyboard. Any other view is
 * treated as a tab header. A tab change writes selectedTab on the fragment and moves
 * offerViewPager to that tab's index in visibleTabs.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.TopUpActivity;
import com.meltario.freeway.android.R;

class HomeClickListener implements View.OnClickListener {
    final OfferCategoryListFragment fragment;

    HomeClickListener(OfferCategoryListFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.counter_container) {
            Intent intent = new Intent(fragment.getActivity(), TopUpActivity.class);
            fragment.startActivity(intent);
        } else if (view.getId() == R.id.reward_status_bar) {
            fragment.selectedTab = AppUtils.OfferCategory.ACTIVE;
            // If the tab is missing from visibleTabs, indexOf gives -1 and the pager falls back to
            // page 0.
            int position = fragment.visibleTabs.indexOf(fragment.selectedTab) != -1 ? fragment.visibleTabs.indexOf(fragment.selectedTab) : 0;

            fragment.offerViewPager.setCurrentItem(position);
        } else if (view.getId() == R.id.upper_view_pager_container || view.getId() == R.id.bottom_view_pager_container) {
            BaseActivity baseActivity = ((BaseActivity) fragment.getActivity());
            if (baseActivity != null)
                baseActivity.hideKeyboard();
        } else {
            // Tab header clicks are ignored while tabLocked is set. A view that matches none of
            // the layouts keeps the CURRENT default set just below.
            if (!fragment.tabLocked) {
                fragment.selectedTab = AppUtils.OfferCategory.CURRENT;
                if (view.equals(fragment.currentOffersLayout))
                    fragment.selectedTab = AppUtils.OfferCategory.CURRENT;
                else if (view.equals(fragment.activeOffersLayout))
                    fragment.selectedTab = AppUtils.OfferCategory.ACTIVE;
                else if (view.equals(fragment.favOffersLayout))
                    fragment.selectedTab = AppUtils.OfferCategory.MYFAV;
                else if (view.equals(fragment.upcomingOffersLayout))
                    fragment.selectedTab = AppUtils.OfferCategory.UPCOMMING;
                else if (view.equals(fragment.historyOffersLayout))
                    fragment.selectedTab = AppUtils.OfferCategory.HISTORY;


                // With visibleTabs [CURRENT, ACTIVE, HISTORY] and HISTORY chosen, the pager moves
                // to position 2.
                int position = fragment.visibleTabs.indexOf(fragment.selectedTab) != -1 ? fragment.visibleTabs.indexOf(fragment.selectedTab) : 0;

                fragment.offerViewPager.setCurrentItem(position);

            }
        }
    }
}
