/*
 * Clears the activity's search first, then dismisses its confirmDialog when the bound view is
 * clicked.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
	
	final FreewayCategoryActivity activity;
	
	DismissClickListener(FreewayCategoryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.clearSearch();
        activity.confirmDialog.dismiss();
	}
}
