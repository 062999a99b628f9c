/*
 * Persists the checkbox state as the sponsored-type flag for force eligibility. Only when the app
 * is already marked force-eligible does it ask the session manager to refresh at once; otherwise
 * the flag is just stored.
 */
package com.meltario.freeway.android.ui.settings;

import android.widget.CompoundButton;

import com.meltario.freeway.android.PreferenceStore;

/**
 * Stores the sponsored-type flag used for force eligibility.
 */

class ForceEligibleCheckListener implements CompoundButton.OnCheckedChangeListener {

    final  BaseSettingsFragment owner;


    ForceEligibleCheckListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        owner.settings.putBoolean(PreferenceStore.PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, isChecked, true);
        if (owner.settings.getBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, true)) {
            owner.sessionManager.refreshNow();
        }
    }
}
