/*
 * Starts the stored intent from hostActivity with request code 222, so its result comes back to
 * that activity under that code, then dismisses the FreewayCategoryActivity's confirmDialog.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class StartActivityClickListener implements View.OnClickListener {

	final Activity hostActivity;
	final Intent intent;
    final FreewayCategoryActivity activity;
	
    StartActivityClickListener(FreewayCategoryActivity activity, Activity hostActivity, Intent intent) {
		this.activity = activity;
        this.hostActivity = hostActivity;
		this.intent = intent;
	}
	
	@Override
	public void onClick(View v) {
		hostActivity.startActivityForResult(intent, 222);
        activity.confirmDialog.dismiss();
	}
	
}
