/*
 * Pages through offer categories, building one offer fragment per category with the brand's
 * fragment class, and tracks the fragments currently alive so refreshFragments can pass a page and
 * category to each. setItems replaces the categories and sets the page count to their number.
 * Because getItemPosition answers POSITION_NONE, the pager then drops its pages and rebuilds them.
 */
package com.meltario.freeway.android.offers;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.home.tabs.OfferFragment;
import com.meltario.freeway.android.ui.fragments.BaseOfferFragment;
import com.meltario.freeway.android.ui.fragments.OffersFragment;

import java.util.ArrayList;
import java.util.List;

public class OffersStatePagerAdapter extends FragmentStatePagerAdapter {

    private static final String           TAG       = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "OffersViewPagerAdapter");
    /**
     * setItems must run before the pager builds any page, because the count starts at 5 while the
     * category list is empty and getItem indexes that list.
     */
    private int                           count     = 5;
    private List<Fragment>                fragments = new ArrayList<Fragment>();
    private List<AppUtils.OfferCategory> types     = new ArrayList<>();
    private AppUtils.OfferCategory                  type;

    public OffersStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int i) {
        BaseOfferFragment fragment     = null;

        switch (Brand.brand) {
            case ROAMFREE:
                fragment = new OfferFragment(i, types.get(i), type);
                break;
            default:
                fragment = new OffersFragment(i, types.get(i), type);
                break;
        }

        if (!fragments.contains(fragment)) {
            // Each built page is recorded so refreshFragments can reach it, and destroyItem
            // removes it when the pager discards the page.
            fragments.add(fragment);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Recreate every page when the data set changes
        return POSITION_NONE;
    }

    public void setItems(List<AppUtils.OfferCategory> types, AppUtils.OfferCategory offerType) {
        this.types.clear();
        // Clearing the tracked fragments keeps the old pages out of later refreshes until new ones
        // are built.
        this.fragments.clear();
        this.types.addAll(types);
        count = this.types.size();

        this.type = offerType;
        notifyDataSetChanged();

    }

    @Override
    public Parcelable saveState() {
        // we are not saving any state
        return null;
    }

    public void refreshFragments(final int page, final int category) {
        for (int i = 0; i < fragments.size(); i++) {
            BaseOfferFragment fragment = (BaseOfferFragment) fragments.get(i);
            if (fragment != null) {
                // Every tracked page receives the same page and category values.
                fragment.refresh(page, category);
            }
        }
    }
}
