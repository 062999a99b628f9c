/*
 * Turns each edit of the search text into a lowercase filter for the activity's category fragment
 * and reports the same lowercase query, with 0, to the shared search event tracker. Only
 * onTextChanged acts; the before and after callbacks are empty.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.meltario.freeway.android.events.SearchEventTracker;

class CategorySearchWatcher implements TextWatcher {
    final FreewayCategoryActivity activity;

    CategorySearchWatcher(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {

        activity.categoryFragment.setCategoryFilter(text.toString().toLowerCase());
        SearchEventTracker.getInstance().onSearchQueryChanged(text.toString().toLowerCase(), 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
