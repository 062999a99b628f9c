/*
 * Dialog click callback that writes null under the new-registered-user bonus message key in the
 * activity's settings2 store, whichever view was clicked.
 */
package com.meltario.freeway.android.ui;

import android.view.View;

import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.PreferenceStore;

class BonusMessageClickListener implements DialogManager.ClickCallback {
    final FreewayCategoryActivity activity;

    BonusMessageClickListener(FreewayCategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.settings2.putString(PreferenceStore.PreferenceKey.MESSAGE_FOR_NEW_REGISTERED_USER_BONUS, null, true);

    }
}
