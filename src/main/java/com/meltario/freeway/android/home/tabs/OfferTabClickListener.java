/*
 * Handles every click on the list fragment's header views by the clicked view's id or identity.
 * The top-up counter opens the top-up screen. The reward status bar jumps to the ACTIVE tab. The
 * two pager containers only hide the keyboard. Any other view switches tab unless tabs are locked,
 * and the favorites container opens a web page instead.
 */
package com.meltario.freeway.android.home.tabs;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.TopUpActivity;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.R;

class OfferTabClickListener implements View.OnClickListener {
    final RoamFreeCategoryListFragment fragment;

    OfferTabClickListener(RoamFreeCategoryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.counter_container) {
            Intent intent = new Intent(fragment.getActivity(), TopUpActivity.class);
            fragment.startActivity(intent);
        } else if (view.getId() == R.id.reward_status_bar) {
            // The pager moves to the position of ACTIVE in the navigation list, falling back to
            // position 0 when that category is not present.
            fragment.selectedTab = AppUtils.OfferCategory.ACTIVE;
            RoamFreeCategoryListFragment owner = fragment;
            owner.offerViewPager.setCurrentItem(owner.navigationItems.indexOf(fragment.selectedTab) != -1 ? owner.navigationItems.indexOf(fragment.selectedTab) : 0);
        } else if (view.getId() != R.id.upper_view_pager_container && view.getId() != R.id.bottom_view_pager_container) {
            // While tabs are locked, taps on tab containers change nothing.
            if (!fragment.tabLocked) {
                if (view.equals(fragment.currentOffersContainer)) {
                    fragment.selectedTab = AppUtils.OfferCategory.EXPLORE;
                } else if (view.equals(fragment.activeOffersContainer)) {
                    fragment.selectedTab = AppUtils.OfferCategory.NEAR_ME;
                } else if (view.equals(fragment.favOffersContainer)) {
                    // This branch leaves selectedTab unchanged, so the pager move below goes back
                    // to the tab already selected.
                    final Intent intent = new Intent(fragment.getActivity(), WebViewActivity.class);
                    intent.putExtra("com.meltario.freeway.android.extra.url", "http://datapacks.example");
                    intent.putExtra("type", FreewayTypes.Section.DATA_PACKS.getPath());
                    intent.putExtra("com.meltario.freeway.android.extra.type", AppUtils.getStringResource(R.string.data_packs));
                    intent.putExtra("shouldFinishOnBack", true);
                    fragment.startActivity(intent);
                } else {
                    // Any other view defaults to EXPLORE, the same as the current offers
                    // container.
                    fragment.selectedTab = AppUtils.OfferCategory.EXPLORE;
                }

                RoamFreeCategoryListFragment owner = fragment;
                owner.offerViewPager.setCurrentItem(owner.navigationItems.indexOf(fragment.selectedTab) != -1 ? owner.navigationItems.indexOf(fragment.selectedTab) : 0);
            }

        } else {
            // The cast assumes the host activity is a BaseActivity. A fragment already detached
            // yields null and is skipped.
            BaseActivity parentActivity = (BaseActivity) fragment.getActivity();
            if (parentActivity != null) {
                parentActivity.hideKeyboard();
            }
        }
    }
}
