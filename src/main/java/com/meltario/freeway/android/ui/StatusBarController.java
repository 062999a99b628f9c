/*
 * Chooses which status areas to show, from the brand, CatalogManager's legacy eligibility flag and
 * the operator type name. The choice is the reward status bar, the counter, or neither. It also
 * passes background-task progress to the counter. initViews must run first, because it creates the
 * RewardStatusBar and CounterViewHandler and finds the containers that updateVisibility and
 * onProgress use. registerBackgroundTask attaches this object to RunningProcessTimer so that
 * onProgress receives group IDs.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.util.ProgressCallback;
import com.d.core.util.Injector;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.smb.backgroundtask.RunningProcessTimer;

public class StatusBarController implements ProgressCallback {

    private CounterViewHandler rewardStatus;
    private LinearLayout rewardStatusBarContainer;
    private RelativeLayout statusBarContainer;
    private RelativeLayout counterContainer;
    protected PreferenceStore settings;
    protected CatalogManager catalogManager;
    private RunningProcessTimer backgroundTaskManager;

    private RewardStatusBar rewardStatusBar;
    private Activity activity;

    public StatusBarController(Activity activity) {
        this.activity = activity;
        settings = Injector.get(PreferenceStore.class);
        catalogManager = Injector.get(CatalogManager.class);
        backgroundTaskManager = Injector.get(RunningProcessTimer.class);
    }

    /**
     * Both helpers bind to the same root view, so that view must hold the reward bar, counter and
     * container ids.
     */
    public void initViews(View view) {
        rewardStatus = new CounterViewHandler(activity);
        rewardStatusBar = new RewardStatusBar(activity);
        rewardStatusBar.initViews(view);
        rewardStatus.bindViews(view);
        counterContainer = (RelativeLayout) view.findViewById(R.id.counter_container);
        rewardStatusBarContainer = (LinearLayout) view.findViewById(R.id.reward_status_bar_container);
        statusBarContainer = (RelativeLayout) view.findViewById(R.id.status_bar_container);
    }

    public void updateVisibility() {

        // The ROAMFREE brand or legacy eligibility hides all three containers, whatever the
        // operator type.
        if (Brand.getBrand() == Brand.BrandType.ROAMFREE || catalogManager.shouldUseLegacyEligibility()){
            rewardStatusBarContainer.setVisibility(View.GONE);
            counterContainer.setVisibility(View.GONE);
            statusBarContainer.setVisibility(View.GONE);
        } else {
            // Operator type names are compared with the enum names, ignoring case. SPONSORED shows
            // the status bar with the reward bar, hides the counter and refreshes the reward
            // figures.
            if (AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.SPONSORED.name())) {
                statusBarContainer.setVisibility(View.VISIBLE);
                counterContainer.setVisibility(View.GONE);

                rewardStatusBarContainer.setVisibility(View.VISIBLE);
                rewardStatusBar.updateRewardStatus();
            } else {
                rewardStatusBarContainer.setVisibility(View.GONE);
                counterContainer.setVisibility(View.VISIBLE);

                // Any name other than NON_SPONSORED, including an unknown one, hides the counter
                // and the whole status bar. NON_SPONSORED keeps the counter visible, and
                // statusBarContainer keeps its previous visibility on that path.
                if (!AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())){
                    counterContainer.setVisibility(View.GONE);
                    statusBarContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Registers this controller as the progress listener of the background task.
     */
    public void registerBackgroundTask() {
        backgroundTaskManager.setProgressListener(this);
    }

    /**
     * Receive progress status from the background task.
     *
     * @param groupID the data label group ID of incoming updates
     */
    @Override
    public void onProgress(int groupID) {
        // drive the reward counter for non-sponsored operators
        if ((!Brand.isRoamfree() && !catalogManager.shouldUseLegacyEligibility())
                && AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())) {
            // The check repeats the brand, legacy and NON_SPONSORED conditions, so the counter
            // runs only in the same case that shows it. initViews must have run before any
            // progress arrives, because rewardStatus is created there.
            rewardStatus.startCounterThread(groupID);
        }
    }
}
