/*
 * Saves the inverse of the checkbox state to SHOW_TURN_ACTIVE_OFFER_MSG on every change. Checking
 * it stores false; unchecking stores true.
 */
package com.meltario.freeway.android.ui;

import android.widget.CompoundButton;

import com.meltario.freeway.android.PreferenceStore;

class TurnActiveOfferCheckListener implements CompoundButton.OnCheckedChangeListener {

    final TransparentNotifyActivity activity;

    TurnActiveOfferCheckListener(TransparentNotifyActivity activity){
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.settings2.putBoolean(PreferenceStore.PreferenceKey.SHOW_TURN_ACTIVE_OFFER_MSG, !isChecked,
                true);
    }
}
