/*
 * Supplies the fragments for an intro pager whose page count is given by the caller. getItem picks
 * a builder by brand: ROAMFREE gets its own three intro pages, and every other brand gets pages
 * chosen by position and, for positions 0 to 2, also by content mode. A position with no case
 * returns a plain empty Fragment rather than null, so a count larger than the mapped positions
 * shows blank pages.
 */
package com.meltario.freeway.android.offers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.ui.fragments.IntroFirstFragment;
import com.meltario.freeway.android.ui.fragments.IntroSecondFragment;
import com.meltario.freeway.android.ui.fragments.IntroSubscriptionFragment;
import com.meltario.freeway.android.ui.fragments.IntroSubscriptionOverpassFragment;
import com.meltario.freeway.android.ui.fragments.IntroThirdFragment;
import com.meltario.freeway.android.ui.fragments.LauncherFragment;
import com.meltario.freeway.android.ui.fragments.OnboardingFourFragment;
import com.meltario.freeway.android.ui.fragments.OverpassIntroThirdFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeIntroFirstFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeIntroSecondFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeIntroThirdFragment;
import com.meltario.freeway.android.ui.fragments.SubscriptionIntroFirstFragment;
import com.meltario.freeway.android.ui.fragments.SubscriptionIntroSecondFragment;

public class OffersPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Mode changes only positions 0 to 2, and ONLY_OFFERS and ALL yield the same fragment at every
	 * position.
	 */
	public enum ContentMode {
		
		SUBSCRIPTION, ONLY_OFFERS, ONLY_REWARDS, ALL
	}

    private int count;
	private ContentMode mode = ContentMode.ALL;

    public OffersPagerAdapter(Context context, FragmentManager fragmentManager, int count, ContentMode mode) {
        super(fragmentManager);

        this.mode = mode;
        // The count is taken as given and is not checked against the number of mapped positions.
        this.count = count;
    }

    @Override
	public Fragment getItem(int position) {
        Fragment fragment = null;

        // Only ROAMFREE has its own page set; every other brand value uses the mode-based pages.
        switch (Brand.getBrand()) {
        case ROAMFREE:
            fragment = createRoamfreeFragment(position);
            break;
        default:
            fragment = createModeFragment(position);
            break;
        }

        return fragment;
	}
	
	public Fragment createModeFragment( int position ) {
	    // This empty Fragment is what any position above 6 returns.
	    Fragment fragment = new Fragment();
	    switch (position) {
            case 0:
                // Example: in SUBSCRIPTION mode, positions 0 to 2 give the subscription first,
                // subscription second and overpass third pages, while in ONLY_REWARDS they give
                // the launcher, intro third and onboarding four pages.
                if ( mode == ContentMode.SUBSCRIPTION ) {
                    fragment = new SubscriptionIntroFirstFragment();
                } else {
                    fragment = new LauncherFragment();
                }
                break;

            case 1:
                if ( mode == ContentMode.SUBSCRIPTION ) {
                    fragment = new SubscriptionIntroSecondFragment();
                } else if ( mode == ContentMode.ONLY_REWARDS ) {
                    fragment = new IntroThirdFragment();
                } else {
                    fragment = new IntroFirstFragment();
                }
                break;

            case 2:
                if ( mode == ContentMode.SUBSCRIPTION ) {
                    fragment = new OverpassIntroThirdFragment();
                } else if ( mode == ContentMode.ONLY_REWARDS ) {
                    fragment = new OnboardingFourFragment();
                } else {
                    fragment = new IntroSecondFragment();
                }
                break;

            // Positions 3 to 6 ignore the mode and always map to the same page.
            case 3:
                fragment = new IntroSubscriptionFragment();
                break;
                
            case 4:
                fragment = new IntroSubscriptionOverpassFragment();
                break;
                
            case 5:
                fragment = new IntroThirdFragment();
                break;
                
            case 6:
                fragment = new OnboardingFourFragment();
                break;
                
            default:
                break;
	    }
	    return fragment;	    
	}
	
    public Fragment createRoamfreeFragment(int position) {
        // Positions past 2 return this empty Fragment, so a count above 3 adds blank pages for
        // this brand.
        Fragment fragment = new Fragment();

        switch (position) {
            case 0:
                fragment = new RoamfreeIntroFirstFragment();
                break;

            case 1:
                fragment = new RoamfreeIntroSecondFragment();
                break;

            case 2:
                fragment = new RoamfreeIntroThirdFragment();
                break;
            default:
                break;
        }

        return fragment;

    }
    
	@Override
	public int getCount() {
		return count;
	}

}
