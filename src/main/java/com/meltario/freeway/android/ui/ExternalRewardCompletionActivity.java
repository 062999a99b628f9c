/*
 * Shows a card-style notice whose cancel text sends taps to an ExternalRewardExitClickListener
 * bound to this activity.
 */
package com.meltario.freeway.android.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.widget.TextView;

import com.meltario.freeway.android.R;

public class ExternalRewardCompletionActivity extends BaseActivity{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external_reward_complete_notify);

		 CardView alertDialog = (CardView) findViewById(R.id.dwonload_dialog);
	        // Before API 21 the card gets the holo light dialog frame as its background.
	        if (Build.VERSION.SDK_INT < 21) {
	                alertDialog.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
	        }
		
		TextView doNotAskMeAgian = (TextView) findViewById(R.id.cancel_button_text);

		doNotAskMeAgian.setOnClickListener(new ExternalRewardExitClickListener(this));
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The empty body consumes the back press, so the default behaviour of finishing the activity
	 * never runs.
	 */
	@Override
	public void onBackPressed() {
	}

}
