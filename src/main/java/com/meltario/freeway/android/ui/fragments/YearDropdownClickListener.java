/*
 * Opens the year popup and then selects defaultYearPosition so the list starts at the 1975 entry.
 * The selection is applied only while the popup is showing, since its list exists only after show.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

class YearDropdownClickListener implements View.OnClickListener {
    final UserInfoFragment fragment;

    YearDropdownClickListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

@Override
    public void onClick(View v) {
        fragment.yearPopup.show();
        if(fragment.yearPopup.isShowing()){
            fragment.yearPopup.setSelection(fragment.defaultYearPosition);
        }
    }
}
