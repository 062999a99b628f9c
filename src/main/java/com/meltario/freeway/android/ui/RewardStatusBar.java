/*
 * Fills the reward summary strip from CatalogManager counts and elapsed data usage. initViews must
 * run before updateRewardStatus. updateRewardStatus formats the usage, then shows either the
 * empty-state bar with the total or the full bar with the available count, the completed count and
 * the data earned.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.d.core.util.Injector;
import com.meltario.freeway.android.R;

public class RewardStatusBar {

    private LinearLayout rewardStatusBar;
    private LinearLayout rewardEmptyStatusBar;

    private TextView claimedEarningText;
    private TextView earnedOffersText;
    private TextView dataEarnedText;

    private TextView totalEarnedText;

    protected CatalogManager catalogManager;
    protected PreferenceStore settings;
    private Activity activity;

    public RewardStatusBar(Activity activity) {
        this.activity = activity;
        catalogManager = Injector.get(CatalogManager.class);
        settings = Injector.get(PreferenceStore.class);
    }

    /**
     * Looks up all six views from the given layout. updateRewardStatus uses them without null
     * checks, so this must be called first with a view that contains those ids.
     */
    public void initViews(View view) {
        claimedEarningText = (TextView) view.findViewById(R.id.claimed_earning_value_txt);
        earnedOffersText = (TextView) view.findViewById(R.id.earned_offers_value_txt);
        dataEarnedText = (TextView) view.findViewById(R.id.data_earned_value_txt);
        totalEarnedText = (TextView) view.findViewById(R.id.total_earned_txt);
        rewardEmptyStatusBar = (LinearLayout) view.findViewById(R.id.reward_empty_status_bar);
        rewardStatusBar = (LinearLayout) view.findViewById(R.id.reward_status_bar);
    }

    public void updateRewardStatus() {
        // Without an injected CatalogManager nothing is updated, and both bars keep their current
        // visibility.
        if (catalogManager == null) return;

        long elapsedUsage = catalogManager.getElapsedUsage();

        DataUnitConverter.FormattedSize formattedSize = DataUnitConverter.toReadableSize(elapsedUsage, null, false, false, CaseFormatter.CaseMode.NO_FORMATTING);

        String size = formattedSize.getValue();
        String unit;

        // toReadableSize picks a unit by magnitude. Byte and kilobyte results are formatted again
        // in megabytes, so small usage is still shown against the mb label.
        switch (formattedSize.getUnit()) {
            case BYTE:
            case KILO_BYTE:
                // Show sizes below one megabyte in megabytes
                unit = AppUtils.getStringResource(R.string.mb);
                size = DataUnitConverter.formatSize(elapsedUsage, null, DataUnitConverter.DataUnit.MEGA_BYTE, false, false, CaseFormatter.CaseMode.NO_FORMATTING);
                break;
            default:
                // Larger sizes keep the unit that toReadableSize chose, labelled by
                // DataUnitConverter.
                unit = DataUnitConverter.getUnitLabel(formattedSize.getUnit(), false, CaseFormatter.CaseMode.NO_FORMATTING);
                break;
        }

        // The empty state is used only when both counts are zero or below. For example, available
        // 0 and completed 0 shows only the total, while available 0 and completed 3 shows the full
        // bar.
        if (catalogManager.getStillAvailableCount() <= 0 && catalogManager.getCompletedCount() <= 0) {
            totalEarnedText.setText(size + " " + unit);
            rewardStatusBar.setVisibility(View.GONE);
            rewardEmptyStatusBar.setVisibility(View.VISIBLE);
        } else {
            rewardStatusBar.setVisibility(View.VISIBLE);
            rewardEmptyStatusBar.setVisibility(View.GONE);

            claimedEarningText.setText(String.valueOf(catalogManager.getStillAvailableCount()));
            earnedOffersText.setText(String.valueOf(catalogManager.getCompletedCount()));

            dataEarnedText.setText(size + " " + unit);
        }
    }
}
