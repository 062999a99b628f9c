/*
 * Opens the fragment's month popup on click; the popup's own item listener then writes the chosen
 * month into monthText.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

class MonthDropdownClickListener implements View.OnClickListener {
    final UserInfoFragment fragment;

    MonthDropdownClickListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

@Override
    public void onClick(View v) {
        fragment.monthPopup.show();
    }
}
