/*
 * Returns the search controls to their idle state, undoing the search button's open branch: icon
 * restored, field hidden and emptied, and the category filter set to an empty string.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.R;

class ClearSearchRunnable implements Runnable {

	final FreewayCategoryActivity activity;
	
	ClearSearchRunnable(FreewayCategoryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
        activity.searchButton.setImageResource(R.drawable.search_icon);
		activity.searchEditText.setVisibility(View.GONE);
		activity.searchEditText.setText("");
		activity.categoryFragment.setCategoryFilter("");
	}
}
