/*
 * Handles a pick in the category dropdown list: the activity's description is set from the clicked
 * position, then the dropdown is dismissed, in that order.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.AdapterView;

class CategoryItemClickListener implements AdapterView.OnItemClickListener {
    final FreewayCategoryActivity activity;

    CategoryItemClickListener(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        activity.setCategoryDesc(position);
        activity.categoryDropdown.dismiss();
    }
}
