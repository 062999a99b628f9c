/*
 * Shows an introductory ViewPager whose page count, indicator style and footer depend on the brand
 * and on the subscription and operator settings. onCreate binds the views, then calls
 * resolveOfferType to pick the content mode and page count, applyOfferType to choose the footer
 * and indicator container, and setupPager to build one indicator dot per page and the adapter.
 * That order is required, because setupPager reads indicatorCount, offerType and
 * indicatorContainer, which the earlier calls set. updateIndicator highlights the dot for a page,
 * and openDashboard marks the intro as seen and leaves for the dashboard.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.offers.OffersPagerAdapter;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freewaysdk.android.OperatorType;

import java.util.HashMap;
import java.util.Map;

public class IntroActivity extends BaseActivity {

    ViewPager viewPager;
    Button nextButton;
    TextView nextText;
    TextView skipText;
    /**
     * Number of pager pages and of indicator dots, set by resolveOfferType: 3 by default, 5 for
     * ONLY_OFFERS and 7 for ALL.
     */
    int indicatorCount;
    private View footerView;
    private View subscriptionFooterView;
    private View roamfreeFooterView;
    private OffersPagerAdapter pagerAdapter;
    private LinearLayout indicatorContainer;
    private Button gotItButton;
    private OffersPagerAdapter.ContentMode offerType;
    /**
     * Set only in setupFooter, so it stays false on the ROAMFREE path. It selects the indicator
     * sizes, margin and drawables.
     */
    private boolean subscriptionMode;


    private View.OnClickListener clickListener = new IntroButtonClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.activity_freeway_launcher_new, null));

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        nextButton = (Button) findViewById(R.id.next);
        gotItButton = (Button) findViewById(R.id.got_it_button);
        nextText = (TextView) findViewById(R.id.tv_next);
        skipText = (TextView) findViewById(R.id.tv_skip);
        footerView = findViewById(R.id.footer);
        subscriptionFooterView = findViewById(R.id.subscription_footer);
        roamfreeFooterView = findViewById(R.id.roamfree_footer);

        nextText.setText(CaseFormatter.format(AppUtils.getStringResource(R.string.next),
                CaseFormatter.CaseMode.INITAL_CAPS_CASE));

        nextButton.setOnClickListener(clickListener);
        nextText.setOnClickListener(clickListener);
        skipText.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        gotItButton.setOnClickListener(clickListener);

        // Must run before applyOfferType and setupPager, since it sets offerType and
        // indicatorCount, which both of them read.
        offerType = resolveOfferType();

        applyOfferType(offerType);

        setupPager();

        viewPager.addOnPageChangeListener(new IntroPageChangeListener(this));
    }

    /**
     * On ROAMFREE the roamfree footer is shown whatever the mode; otherwise setupFooter chooses by
     * offerType. Each branch assigns indicatorContainer, which createIndicators needs.
     */
    private void applyOfferType(OffersPagerAdapter.ContentMode type) {
        if (Brand.getBrand() == Brand.BrandType.ROAMFREE) {
            showRoamfreeFooter();
        } else {
            setupFooter();
        }
    }

    private void showRoamfreeFooter() {
        indicatorContainer = (LinearLayout) findViewById(R.id.layout_buttons_roamfree);
        subscriptionFooterView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        roamfreeFooterView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves exactly one of the three footers visible. SUBSCRIPTION places its dots in
     * layout_buttons; every other mode uses indicator_container.
     */
    private void setupFooter() {
        subscriptionMode = offerType == OffersPagerAdapter.ContentMode.SUBSCRIPTION;
        switch (offerType) {
            case SUBSCRIPTION:
                indicatorContainer = (LinearLayout) findViewById(R.id.layout_buttons);
                roamfreeFooterView.setVisibility(View.GONE);
                subscriptionFooterView.setVisibility(View.VISIBLE);
                footerView.setVisibility(View.GONE);
                break;
            default:
                indicatorContainer = (LinearLayout) findViewById(R.id.indicator_container);
                roamfreeFooterView.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
                subscriptionFooterView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Stores SHOW_INTRO as false before leaving, starts the dashboard through an implicit action
     * with FLAG_ACTIVITY_CLEAR_TOP, and finishes this activity so it is removed from the task.
     */
    public void openDashboard() {

        settings2.putBoolean(PreferenceStore.PreferenceKey.SHOW_INTRO, false, true);
        Intent dashboardIntent = new Intent();
        dashboardIntent.setAction("com.meltario.sponsered.open.freeway.category_freeway_2.0.roamfree");
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dashboardIntent);
        finish();
    }

    /**
     * Sends one SUBSCRIPTION_INTRODUCTION_DONE event. skippedAtScreen is added, as a string, only
     * when it is positive, so 0 or less records the action alone.
     */
    public void trackIntroAction(String action, int skippedAtScreen) {
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        Map<String,Object> map = new HashMap<>();
        map.put(MetricsTracker.EventParam.action.toString(), action);
        if(skippedAtScreen > 0) {
            map.put(MetricsTracker.EventParam.skippedAtScreen.toString(), String.valueOf(skippedAtScreen));
        }

        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.SUBSCRIPTION_INTRODUCTION_DONE, map);
    }

    /**
     * Indicators are created before the adapter is set, so createIndicators marks the first page
     * as current. The adapter gets the same count and mode, so pages and dots line up.
     */
    private void setupPager() {
        createIndicators(indicatorCount);
        pagerAdapter = new OffersPagerAdapter(getApplicationContext(), getSupportFragmentManager(), indicatorCount, offerType);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
    }

    /**
     * Removes all existing dots first, so a rebuild does not add duplicates. Each dot is a square
     * whose side is subscription_indicator_width in subscription mode and offers_indicator_width
     * otherwise. It has only a left margin: dp_size_15 in subscription mode,
     * offers_indicator_margin otherwise. getDimension returns float pixels, which the int cast
     * truncates.
     */
    private void createIndicators(int indicatorCount) {
        indicatorContainer.removeAllViews();

        for (int i = 0; i < indicatorCount; i++) {
            View indicator = new View(this);
            indicator.setBackgroundResource(R.drawable.ic_about);

            int res = (subscriptionMode) ?
                    R.dimen.subscription_indicator_width :
                    R.dimen.offers_indicator_width;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int) getResources().getDimension(res),
                    (int) getResources().getDimension(res));

            params.setMargins(
                    (int) getResources().getDimension((subscriptionMode)? R.dimen.dp_size_15:
                            R.dimen.offers_indicator_margin), 0, 0, 0);
            indicator.setLayoutParams(params);
            indicatorContainer.addView(indicator);
        }

        updateIndicator(viewPager.getCurrentItem());
    }

    /**
     * The bounds check skips positions with no dot; for example, position 3 with 3 dots changes
     * nothing. Otherwise every dot is reset to the inactive drawable and shrunk, then the dot at
     * position gets the active drawable and is enlarged.
     */
    final void updateIndicator(int position) {
        if (indicatorContainer.getChildCount() > position) {
            for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
                indicatorContainer.getChildAt(i).setBackgroundResource(inactiveIndicatorDrawable());
                shrinkIndicator(i);
            }

            indicatorContainer.getChildAt(position).setBackgroundResource(activeIndicatorDrawable());
            enlargeIndicator(position);
        }
    }

    /**
     * Only ROAMFREE changes sizes here, to 20 by 20 pixels. The new params take effect on the
     * layout pass that enlargeIndicator requests right afterwards.
     */
    private void shrinkIndicator(int index) {
        if (Brand.getBrand() == Brand.BrandType.ROAMFREE) {
            indicatorContainer.getChildAt(index).getLayoutParams().width = 20;
            indicatorContainer.getChildAt(index).getLayoutParams().height = 20;
        }
    }

    /**
     * On ROAMFREE the active dot becomes 30 by 30 pixels against 20 for the others; other brands
     * keep the size from createIndicators.
     */
    private void enlargeIndicator(int index) {
        if (Brand.getBrand() == Brand.BrandType.ROAMFREE) {
            indicatorContainer.getChildAt(index).getLayoutParams().width = 30;
            indicatorContainer.getChildAt(index).getLayoutParams().height = 30;
            indicatorContainer.getChildAt(index).requestLayout();
        }
    }

    /**
     * ROAMFREE uses light gray; other brands use orange in subscription mode and white otherwise.
     */
    private int inactiveIndicatorDrawable() {
        return (Brand.getBrand() == Brand.BrandType.ROAMFREE) ?
                R.drawable.shape_roamfree_tutorial_indicator_light_gray :
                subscriptionMode?
                        R.drawable.shape_subscription_tutorial_indicator_orange:
                        R.drawable.shape_offers_indicator_white;


    }

    /**
     * Together with inactiveIndicatorDrawable, the two non-ROAMFREE schemes swap white and orange
     * between the active and inactive dots. ROAMFREE pairs white with light gray.
     */
    private int activeIndicatorDrawable() {
        return (Brand.getBrand() == Brand.BrandType.ROAMFREE) ?
                R.drawable.shape_offers_indicator_white  :
                subscriptionMode ?
                        R.drawable.shape_offers_indicator_white:
                        R.drawable.shape_offers_indicator_orange;
    }

    /**
     * Also sets indicatorCount as a side effect, resetting it to 3 first. When Brand.isRoamfree()
     * is true it returns null with 3 pages. Otherwise subscription support wins first. Next, a
     * NON_SPONSORED operator without the eligibility flag gives ONLY_REWARDS (3), and any other
     * operator type with the flag gives ONLY_OFFERS (5). Every remaining mix gives ALL (7); for
     * example, NON_SPONSORED with the flag set falls through to ALL.
     */
    private OffersPagerAdapter.ContentMode resolveOfferType() {
        indicatorCount = 3;
        OffersPagerAdapter.ContentMode type = null;

        if (!Brand.isRoamfree()) {

            if (AppUtils.isSubscriptionSupported(settings2)) {
                type = OffersPagerAdapter.ContentMode.SUBSCRIPTION;
            } else if (AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())
                    && !settings2.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                type = OffersPagerAdapter.ContentMode.ONLY_REWARDS;
            } else if (!AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())
                    && settings2.getBoolean(PreferenceStore.PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)) {
                type = OffersPagerAdapter.ContentMode.ONLY_OFFERS;
                indicatorCount = 5;
            } else {
                type = OffersPagerAdapter.ContentMode.ALL;
                indicatorCount = 7;
            }

        }
        return type;
    }

    @Override
    public void onBackPressed() {
        // Back only works when the activity was launched with the "isFromHelp" extra set to true;
        // otherwise the press is ignored.
        if (getIntent().getBooleanExtra("isFromHelp", false) == true) {
            super.onBackPressed();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1021, a success sends message 1008 to the inherited handler, and any other
        // result sets RESULT_OK and finishes. Other request codes reach only the superclass.
        switch (requestCode) {
            case 1021:
                if (resultCode == RESULT_OK) {
                    handler.obtainMessage(1008).sendToTarget();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    public enum IntroOutcome {DONE, SKIPPED, GET_STARTED}


}
