/*
 * Turns a data-limit radio choice into a stored preference: each of three button ids maps to a
 * NotificationThreshold, and that constant's ordinal is written under DATA_LIMIT_SELECTION in the
 * owning fragment's settings store.
 */
package com.meltario.freeway.android.ui.settings;

import android.widget.RadioGroup;

import com.meltario.freeway.android.NotificationThreshold;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.R;

/**
 * Listener for selection of the user preference data limit.
 */

class DataLimitRadioListener implements RadioGroup.OnCheckedChangeListener {

    final BaseSettingsFragment owner;


    DataLimitRadioListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        NotificationThreshold dataLimitSelection = null;

        if (checkedId == R.id.rb_hundered_percent) {
            dataLimitSelection = NotificationThreshold.HUNDRED_PERCENT;
        } else if (checkedId == R.id.rb_ninety_percent) {
            dataLimitSelection = NotificationThreshold.NINETY_PERCENT;
        } else if (checkedId == R.id.rb_fifty_percent) {
            dataLimitSelection = NotificationThreshold.FIFTY_PERCENT;
        }

        // Any other checked id leaves the stored value untouched, including -1, which RadioGroup
        // reports when it is cleared.
        if (dataLimitSelection != null) {
            // The ordinal is stored rather than the name, so changing the order of the
            // NotificationThreshold constants would change what stored values mean.
            owner.settings.putInt(PreferenceStore.PreferenceKey.DATA_LIMIT_SELECTION, dataLimitSelection.ordinal(), true);
        }
    }

}
