/*
 * Shows a translucent notice whose layout is chosen by the intent action: a sponsored-data
 * container, or an exhausted-data container. The exhausted container also carries data-exhausted,
 * reward-completion and invalid-subscription messages taken from extras. Both OK buttons share one
 * listener, the activity finishes as soon as it is paused, and onNewIntent switches containers for
 * a later intent.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;

public class TransparentNotificationActivity extends BaseActivity {

    private LinearLayout sponsoredDataContainer;
    private LinearLayout exhaustedDataContainer;

    private TextView freeSponsoredDataText;
    private TextView exhaustedDataText;

    private Button sponsoredOkButton;
    private Button exhaustedOkButton;

    private String genericMessage;
    private String appNameMessage;

    /**
     * Created at field initialization with this activity and attached to both OK buttons in
     * onCreate.
     */
    private View.OnClickListener clickListener = new NotificationOkClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.meltario.freeway.android.R.layout.activity_transparent_notification);
        // With no intent or an empty action nothing can be chosen, so the activity finishes and
        // returns before any view lookup.
        if (getIntent() == null || TextUtils.isEmpty(getIntent().getAction())) {
            finish();
            return;
        }

        // Two exhausted-data messages are loaded up front: one that is formatted with an app name,
        // and a generic one used when no name is given.
        appNameMessage = getResources().getString(com.meltario.freeway.android.R.string.data_exhaust_message_with_app_name);
        genericMessage = getResources().getString(com.meltario.freeway.android.R.string.data_exhaust_message_without_app_name);

        sponsoredDataContainer = (LinearLayout) findViewById(com.meltario.freeway.android.R.id.sponsored_data_container);
        exhaustedDataContainer = (LinearLayout) findViewById(com.meltario.freeway.android.R.id.sponsored_data_exhaust_container);

        freeSponsoredDataText = (TextView) findViewById(com.meltario.freeway.android.R.id.free_sponsored_data_text);
        freeSponsoredDataText.setTypeface(Fonts.fontLight);
        exhaustedDataText = (TextView) findViewById(com.meltario.freeway.android.R.id.free_sponsored_data_exhausted_text);
        exhaustedDataText.setTypeface(Fonts.fontLight);

        sponsoredOkButton = (Button) findViewById(com.meltario.freeway.android.R.id.sponsored_btn_ok);
        sponsoredOkButton.setTypeface(Fonts.fontLight);
        exhaustedOkButton = (Button) findViewById(com.meltario.freeway.android.R.id.exhausted_btn_ok);
        exhaustedOkButton.setTypeface(Fonts.fontLight);

        sponsoredOkButton.setOnClickListener(clickListener);
        exhaustedOkButton.setOnClickListener(clickListener);

        // Actions are tested in order; an action matching none of the four leaves both containers
        // at their layout visibility and the text unset.
        if (getIntent().getAction().equals("com.meltario.open.transparent.data.activity.roamfree")) {
            sponsoredDataContainer.setVisibility(View.VISIBLE);
            exhaustedDataContainer.setVisibility(View.GONE);
        } else if (getIntent().getAction().equals("usage.data.limit.exhausted.roamfree")) {
            exhaustedDataContainer.setVisibility(View.VISIBLE);
            sponsoredDataContainer.setVisibility(View.GONE);

            String appName = getIntent().getStringExtra("usage.data.limit.exhausted.app.name.roamfree");
            String message = genericMessage;

            // An empty or missing app name keeps the generic message; otherwise the name is
            // formatted into appNameMessage.
            if (!TextUtils.isEmpty(appName)) {
                message = String.format(appNameMessage, appName);
            }
            exhaustedDataText.setText(message);
        } else if (getIntent().getAction().equals("com.meltario.open.reward.completed.message.activity.roamfree")) {
            exhaustedDataContainer.setVisibility(View.VISIBLE);
            sponsoredDataContainer.setVisibility(View.GONE);
            // The reward and subscription cases reuse the exhausted container and show the extra's
            // text as given, without the app-name formatting.
            String rewards = getIntent().getStringExtra("reward_completion_message");
            exhaustedDataText.setText(rewards);
        } else if (getIntent().getAction().equals("com.meltario.subscription.invalid.message.activity.roamfree")) {
            exhaustedDataContainer.setVisibility(View.VISIBLE);
            sponsoredDataContainer.setVisibility(View.GONE);
            getIntent().getStringExtra("usage.data.limit.exhausted.app.name.roamfree");
            String subscriptionInvalidMessage = getIntent().getStringExtra("subscription_invalid_message");
            exhaustedDataText.setText(subscriptionInvalidMessage);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means the notice never stays behind another screen; showing it
        // again needs a new launch.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            finish();
            return;
        }
        // Only the sponsored and data-exhausted actions are handled here, and only visibility
        // changes, so the text set in onCreate stays; reward and subscription actions leave the
        // containers as they were.
        if (intent.getAction().equals("com.meltario.open.transparent.data.activity.roamfree")) {
            sponsoredDataContainer.setVisibility(View.VISIBLE);
            exhaustedDataContainer.setVisibility(View.GONE);
        }
        if (intent.getAction().equals("usage.data.limit.exhausted.roamfree")) {
            exhaustedDataContainer.setVisibility(View.VISIBLE);
            sponsoredDataContainer.setVisibility(View.GONE);
        }
    }
}
