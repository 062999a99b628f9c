/*
 * A shared base for offer list fragments. It keeps the host activity from onAttach, picks the
 * empty-state text for a category, builds the no-results message with a clickable clear word, and
 * computes half the space left for the list under the header bars. getEmptyStateMessage starts
 * from defaults chosen by the status code from FreewaySdkManager. It then overrides them by force
 * eligibility, country support, operator type and connectivity. Last, the history, active and
 * current tabs may replace the offers text.
 */
package com.meltario.freeway.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.util.SessionStore;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;

public abstract class OfferListBaseFragment extends BaseFragment {
    /**
     * Set in onAttach only when the context is an Activity. ClearSearchSpan reads it, so it is
     * null before attach.
     */
    Activity activity;
    /**
     * Reset at the start of each getEmptyStateMessage call. It is set true only on Wi-Fi with no
     * WWAN seen and non-empty favorites.
     */
    protected boolean emptyStateShown = false;

    protected String getEmptyStateMessage(AppUtils.OfferCategory category, boolean visibleNoSupportEmptyStateText) {
        FreewaySdkManager freewaySdkManager = Injector.get(FreewaySdkManager.class);
        emptyStateShown = false;
        String noFavoriteOffers = getString(R.string.no_featured_offer_message);
        int verizonStatusCode = freewaySdkManager.getVerizonStatusCode();
        String noSupportMessage;
        String noOffersMessage;
        String cannotDetermineMessage;

        // Code 720 puts one no-offers text in all three slots. Any other code starts from the
        // not-supported text and a cannot-determine text that depends on unlimited offers.
        if (verizonStatusCode == 720) {
            noOffersMessage = getString(R.string.there_are_no_offers_available_at_this_time_for_verizon_Code);
            cannotDetermineMessage = noOffersMessage;
            noSupportMessage = noOffersMessage;
        } else {
            noSupportMessage = getString(R.string.operator_not_supported_by_freeway);
            if (offersStore.isUnlimited()) {
                cannotDetermineMessage = getString(R.string.we_cannot_determine_which_offers_are_available_for_you_unlimited);
            } else {
                cannotDetermineMessage = getString(R.string.we_cannot_determine_which_offers_are_available_for_you);

            }
            noOffersMessage = getString(R.string.there_are_no_offers_available_at_this_time_for_upcomming);
        }
        String noFavOffers = getString(R.string.no_fav_offer);

        boolean favoritesEmpty = offersStore.isFavoritesEmpty();
        // Force eligibility is checked first. The support slot gets the featured-empty text or the
        // general text. The offers slot gets the no-favorites text for MYFAV with empty featured
        // offers, and the general text otherwise, except that the upcoming tab keeps its default.
        if (preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, true)) {
            String emptyNoOfferMessage = getString(R.string.there_are_no_offers_available_at_this_time);
            boolean featuredEmpty = offersStore.isFeaturedEmpty();
            noSupportMessage = featuredEmpty ? noFavoriteOffers : emptyNoOfferMessage;
            if (featuredEmpty && category == AppUtils.OfferCategory.MYFAV)
                noOffersMessage = noFavOffers;
            else if (category != AppUtils.OfferCategory.UPCOMMING)
                noOffersMessage = emptyNoOfferMessage;
        } else if (preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_COUNTRY_SUPPORTED, true) &&
                (!AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name()) ||
                        preferenceStore.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true))) {
            // Reached when the country is supported and either the operator type is not
            // NON_SPONSORED or eligibility logic is available. Once WWAN has been seen, the
            // general text is used if the catalog operator id is at least 0 and the code is not
            // 720. Otherwise the support text is used; for example, an operator id of -1 gives the
            // support text.
            if (preferenceStore.getBoolean(PreferenceStore.PreferenceKey.ATLEAST_ONCE_DETECTED_WWAN, true)) {
                String emptyNoOfferMessage;
                if (preferenceStore.getInt(PreferenceStore.PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true) >= 0 && verizonStatusCode != 720) {
                    emptyNoOfferMessage = getString(R.string.there_are_no_offers_available_at_this_time);
                } else {
                    emptyNoOfferMessage = noSupportMessage;
                }
                noSupportMessage = favoritesEmpty ? noFavoriteOffers : emptyNoOfferMessage;
                // Unless favorites are empty on the MYFAV tab, the offers text becomes the text
                // chosen above, or the default text on the upcoming tab. In that MYFAV case it
                // stays the no-favorites text.
                if (!favoritesEmpty || category != AppUtils.OfferCategory.MYFAV) {
                    if (category != AppUtils.OfferCategory.UPCOMMING)
                        noFavOffers = emptyNoOfferMessage;
                    else
                        noFavOffers = noOffersMessage;
                }
                noOffersMessage = noFavOffers;
            } else {
                // With no WWAN seen, being on Wi-Fi only sets the flag and leaves the
                // cannot-determine text. Off Wi-Fi, the same tab rules choose between the support
                // text and the default text.
                if (AppUtils.isWifiConnected()) {
                    if (!favoritesEmpty) {
                        emptyStateShown = true; // set flag empty state found
                    }
                } else {
                    if (!favoritesEmpty || category != AppUtils.OfferCategory.MYFAV) {
                        if (category != AppUtils.OfferCategory.UPCOMMING)
                            noFavOffers = noSupportMessage;
                        else
                            noFavOffers = noOffersMessage;
                    }
                    cannotDetermineMessage = noFavOffers;
                }

                noSupportMessage = ""; // no support message is shown in this state
                noOffersMessage = cannotDetermineMessage;
            }
        } else {
            // When the country is unsupported, or the operator is non-sponsored without
            // eligibility logic, both slots carry the support text.
            noOffersMessage = noSupportMessage;
        }
        if (category == AppUtils.OfferCategory.HISTORY) {
            noOffersMessage = getString(R.string.no_history);
        } else if (category == AppUtils.OfferCategory.ACTIVE && !offersStore.hasActiveOffers()) {
            noOffersMessage = getString(R.string.no_active_offers);
        } else if (category == AppUtils.OfferCategory.CURRENT && AppUtils.OfferCategory.ACTIVE.isVisible()) {
            noOffersMessage = getString(R.string.no_Current_offers_after_claim_all);
        }

        /*如果visibleNoSupportEmptyStateText参数为true，则表示需要返回noSupportMessage，否则返回noOffersMessage*/

        return visibleNoSupportEmptyStateText ? noSupportMessage : noOffersMessage;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

    }

    /**
     * Spans only the clear word inside the formatted text. For example, if clear starts at index
     * 20 with length 5, the span covers 20 to 25. Setting the text as SPANNABLE lets getText be
     * cast to Spannable.
     */
    protected void setNoSearchResultsText(TextView view) {
        String clearString = getString(R.string.clear);
        String completeString = String.format(getString(R.string.no_offer_for_search_message), clearString);
        int startPosition = completeString.indexOf(clearString);
        int endPosition = startPosition + clearString.length();
        view.setText(completeString);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(completeString, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) view.getText();
        spannable.setSpan(new ClearSearchSpan(this), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Subtracts the action bar, totals header, tab row and margins from the screen height, plus
     * the featured bar when it is expanded, then subtracts yOffset and halves the result. For
     * example, a 1920 screen with 800 of bars and yOffset 100 gives (1920-800-100)/2 = 510. With
     * no activity the result is 140.
     */
    protected int computeListHeight(final int yOffset) {
        final int DEFAULT_HEIGHT = 280;
        int height = DEFAULT_HEIGHT; // default height
        if (getActivity() != null) {
            Resources resources = getActivity().getResources();
            // screen height in pixels
            int screenHeight = resources.getDisplayMetrics().heightPixels;
            int actionBar = resources.getDimensionPixelSize(R.dimen.home_action_bar_height);
            int listHeight;
            if (SessionStore.isFeaturedCollapsed()) {
                int header = resources.getDimensionPixelSize(R.dimen.my_total_container_height);
                int tabPosition = resources.getDimensionPixelSize(R.dimen.tab_container_height);
                int addintionalSpace = resources.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top);
                listHeight = actionBar + header + tabPosition + addintionalSpace;
            } else {
                int header = resources.getDimensionPixelSize(R.dimen.my_total_container_height);
                int tabPosition = resources.getDimensionPixelSize(R.dimen.tab_container_height);
                int filterBar = resources.getDimensionPixelSize(R.dimen.featured_container_height);
                int addintionalSpace = resources.getDimensionPixelSize(R.dimen.recycler_view_margin_bottom_top);
                listHeight = (actionBar + header + tabPosition + filterBar) + addintionalSpace;
            }
            height = (screenHeight - listHeight) + (-yOffset);
        }
        return (height / 2);
    }


}
