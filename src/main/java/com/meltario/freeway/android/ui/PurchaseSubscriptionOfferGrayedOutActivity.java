/*
 * Shows a fixed popup with a title in the condensed font and two buttons, close and learn more.
 * Each button gets its own listener, which is given this activity. Back presses are ignored.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;

public class PurchaseSubscriptionOfferGrayedOutActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the layout is inflated.
        AppUtils.adjustLayoutScaling(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grayed_out_popup_purchased_overpass);
        Button cross_btn = (Button) findViewById(R.id.cross_icon_btn);
        Button learn_more_btn = (Button) findViewById(R.id.learn_more_btn);
        TextView oop_title = (TextView) findViewById(R.id.oops_txt);
        oop_title.setTypeface(Fonts.fontCondensed);
        cross_btn.setOnClickListener(new PurchaseGrayedOutCloseListener(this));
        learn_more_btn.setOnClickListener(new PurchaseGrayedOutHelpListener(this));
    }
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
