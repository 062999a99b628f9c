/*
 * Shows the app-rating prompt. It inflates the layout, sets fonts on the texts and picks the
 * header wording from the catalog manager's isForceRefresh() flag. Taps on the rate, decline,
 * do-not-ask-again and remind-later views all go to one shared listener. When the activity is
 * started with the rate_option_from_setting extra set, only the rate and decline choices stay
 * visible.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.R;

public class ApplicationRaterActivity extends BaseActivity {

	/**
	 * A single instance is attached to all four tappable views, so every tap on this screen
	 * reaches the same object.
	 */
	private View.OnClickListener clickListener = new AppRaterClickListener(this);
    private CatalogManager catalogManager;
	/**
	 * Being static, it is resolved from the injector once, when the class is initialised, and all
	 * instances of this activity share it.
	 */
	private static PreferenceStore preferences = Injector.get(PreferenceStore.class);
	MetricsTracker metricsTracker;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_application_rater);

        catalogManager = Injector.get(CatalogManager.class);

		TextView headerText = (TextView)findViewById(R.id.header_text);
		LinearLayout rateContainer = (LinearLayout) findViewById(R.id.application_rater_container);

		headerText.setTypeface(Fonts.fontBoldItalic);

		// A set force-refresh flag selects the purchase-offer header text; otherwise the plain
		// rating header is shown.
		if(catalogManager.isForceRefresh()) {
			headerText.setText(AppUtils.getStringResource(R.string.app_rater_header_value_for_purchase_offer));
		} else {
			headerText.setText(AppUtils.getStringResource(R.string.app_rater_header_value));
		}

		TextView rateAppText = (TextView) findViewById(R.id.rateAppText);
		rateAppText.setTypeface(Fonts.fontCondensed);

		TextView thanksrateText = (TextView) findViewById(R.id.thanksRateText);
		thanksrateText.setTypeface(Fonts.fontLight);

		TextView noText = (TextView) findViewById(R.id.noText);
		noText.setTypeface(Fonts.fontCondensed);

		TextView helpText = (TextView) findViewById(R.id.howCanhelptext);
		helpText.setTypeface(Fonts.fontLight);

		if (Brand.isRoamfree()) {
			rateContainer.setBackgroundColor(Color.GRAY);
		}

		LinearLayout rateApp = (LinearLayout) findViewById(R.id.rateApp);
		rateApp.setOnClickListener(clickListener);

		LinearLayout doNotRateApp = (LinearLayout) findViewById(R.id.doNotRateApp);
		doNotRateApp.setOnClickListener(clickListener);

		TextView doNotAskMeAgian = (TextView) findViewById(R.id.doNotAskMeAgian);
		doNotAskMeAgian.setTypeface(Fonts.fontCondensed);
		doNotAskMeAgian.setOnClickListener(clickListener);

		TextView remindMeLater = (TextView) findViewById(R.id.remindMeLater);
		remindMeLater.setTypeface(Fonts.fontCondensed);
		remindMeLater.setOnClickListener(clickListener);

		// The extra defaults to false, so a plain launch keeps all four choices visible.
		Intent intent = getIntent();
		boolean ratingHandledFromSetting = intent.getBooleanExtra("rate_option_from_setting", false);
		if (ratingHandledFromSetting) {
			doNotAskMeAgian.setVisibility(View.GONE);
			remindMeLater.setVisibility(View.GONE);

		}
		metricsTracker = Injector.get(MetricsTracker.class);

	}


}
