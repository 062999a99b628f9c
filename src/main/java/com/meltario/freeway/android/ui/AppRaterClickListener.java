/*
 * Handles taps on the rating prompt's four buttons, comparing the view id against each button's
 * id. Rating and declining both log a RATING_PROMPT event through the activity's metricsTracker,
 * with proceedYesOrNo set to "1" or "0". Rating then calls openPlayStore and leaves the activity
 * open. Declining and the never-ask button call dismissRatingPrompt and finish, and
 * remind-me-later only finishes.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.AppRatingHelper;
import com.meltario.freeway.android.R;

import java.util.HashMap;
import java.util.Map;

class AppRaterClickListener implements View.OnClickListener{

    /**
     * Hosting screen; its metricsTracker and settings2 fields are read on every rate or decline
     * tap.
     */
    final ApplicationRaterActivity activity;

    AppRaterClickListener(ApplicationRaterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        Map<String, Object> params = new HashMap<>();
        if (id == R.id.rateApp) {
            params.put(MetricsTracker.EventParam.proceedYesOrNo.toString(), "1");
            activity.metricsTracker.trackEventWithProperties(MetricsTracker.EventType.RATING_PROMPT, params);
            AppRatingHelper.openPlayStore(activity);
        } else if (id == R.id.doNotRateApp) {
            params.put(MetricsTracker.EventParam.proceedYesOrNo.toString(), "0");
            activity.metricsTracker.trackEventWithProperties(MetricsTracker.EventType.RATING_PROMPT, params);
            final String emailAddress = AppUtils.getSupportEmail();
            // The subject joins the app label, the subject text, the customer-id label and the
            // stored APP_CUSTOMER_ID value with no separators.
            AppUtils.sendFeedbackEmail(activity, new String[]{emailAddress}, AppUtils.getAppLabel(activity) +
                            "" + AppUtils.getStringResource(R.string.app_rater_email_subject) +
                        "" + AppUtils.getStringResource(R.string.customer_id_text) +
                            "" + activity.settings2.getString(PreferenceStore.PreferenceKey.APP_CUSTOMER_ID, true),
                    AppUtils.getStringResource(R.string.app_rater_email_via_header));
            AppRatingHelper.dismissRatingPrompt();
            activity.finish();
        } else if (id == R.id.doNotAskMeAgian) {
            AppRatingHelper.dismissRatingPrompt();
            activity.finish();
        }else if (id == R.id.remindMeLater) {
            // close the dialogue without doing anything
            activity.finish();
        }
    }
}
