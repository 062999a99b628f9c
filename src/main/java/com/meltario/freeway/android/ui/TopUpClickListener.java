/*
 * One click handler for the top-up screen's buttons, chosen by view id. Submit checks the form and
 * the stored balance, then starts the top-up through the activity. Finish resets the form and
 * clears the pending top-up kept in settings2. Back closes the screen. Check-status disables its
 * own button and starts the data refresher's polling. The submitting flag and the disabled submit
 * button are cleared again by TopUpResponseHandler. Together they keep a second request from
 * starting while one is in flight.
 */
package com.meltario.freeway.android.ui;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.util.UnitRates;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;

class TopUpClickListener implements View.OnClickListener {

    final TopUpActivity activity;

    TopUpClickListener(TopUpActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.submit_btn) {
            // If the phone number, voucher code or amount is empty, the click does nothing and no
            // error text is shown.
            if (!TextUtils.isEmpty(activity.phoneNumber) && !TextUtils.isEmpty(activity.voucherCode)
                    && !TextUtils.isEmpty(activity.amount)) {
                final double dataBalance = UnitRates
                        .parseRate(activity.settings2
                                .getString(PreferenceStore.PreferenceKey.BALANCE, true));
                final double rate = UnitRates.parseRate(activity.amount);
                // A zero balance, or one below the parsed amount, shows an error. For example,
                // balance 5 with amount 10 shows it, while 10 with 10 passes. The message quotes a
                // size that AppUtils.toBytesFromUnit builds from the DATA_RATE and MIN_TOPUP
                // settings, formatted as readable text.
                if (dataBalance == 0 || (dataBalance < rate)) {
                    final long totalRate = AppUtils.toBytesFromUnit(
                            activity.settings2.getString(PreferenceStore.PreferenceKey.DATA_RATE, true),
                            activity.settings2.getString(PreferenceStore.PreferenceKey.MIN_TOPUP, true));
                    DataUnitConverter.FormattedSize formattedSize = DataUnitConverter.toReadableSize(totalRate, null, true,
                            false, CaseFormatter.CaseMode.NO_FORMATTING);
                    activity.errorText.setVisibility(View.VISIBLE);
                    activity.errorText.setText(Html.fromHtml(String.format(
                            activity.getResources().getString(R.string.insufficient_amount_text),
                            formattedSize.getValue())));
                } else {
                    activity.errorText.setVisibility(View.GONE);
                    // Three guards: nothing already submitting, the button enabled, and no pending
                    // top-up id stored (any value of zero or below counts as none). If any guard
                    // fails, the click is a no-op.
                    if (!activity.submitting && activity.submitButton.isEnabled() &&
                            activity.settings2.getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, true) <= 0) {
                        // The flag and the disabled button are set before startTopUp, so a quick
                        // second click fails the guard above.
                        activity.submitting = true;
                        FreewayUtils.setViewEnabled(activity.submitButton, false);
                        activity.startTopUp();
                    }
                }
            }
        } else if (id == R.id.finish_btn) {
            activity.resetForm();
            activity.resultLayout.setVisibility(View.GONE);
            activity.errorText.setVisibility(View.GONE);
            activity.pendingLayout.setVisibility(View.GONE);
            activity.submitButton.setVisibility(View.VISIBLE);
            // A stored pending id gets one last status check here, before the writes below set it
            // to 0.
            if (activity.settings2.getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, true) != 0) {
                TopUpActivity.checkTopUpStatus(activity, Integer.toString(activity.settings2
                        .getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, true)));
            }

            // Clearing the PIN, the instruction and both pending ids puts the state back to "no
            // top-up pending", which the submit guard requires.
            activity.settings2.putString(PreferenceStore.PreferenceKey.TOPUP_PIN_CODE, null, true);
            activity.settings2.putString(PreferenceStore.PreferenceKey.PIN_BASED_TOPUP_INSTRUCTION, null, true);
            activity.settings2.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, 0, true);
            activity.settings2.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
        } else if (id == R.id.back_btn) {
            activity.finish();
        } else if (id == R.id.checktopup_statusbtn) {
            final int topupId = activity.settings2
                    .getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, true);
            FileLogger.logInfo(TopUpActivity.TAG, "Topup Id" + topupId);
            // An id of zero means nothing is pending, and the click is ignored. Once polling
            // starts, this class does not re-enable the button or restore its color.
            if (topupId != 0 ) {
                FreewayUtils.setViewEnabled(activity.checkStatusButton, false);
                activity.checkStatusButton.setTextColor(
                        activity.getResources().getColor(R.color.silver));
                activity.dataRefresher.startPolling();
            }
        }
    }

}
