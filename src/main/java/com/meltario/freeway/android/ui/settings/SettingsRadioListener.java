/*
 * Forwards every check change in its radio group to the owner's applyLanguage; neither the group
 * nor the checked id is used.
 */
package com.meltario.freeway.android.ui.settings;

import android.widget.RadioGroup;

class SettingsRadioListener implements RadioGroup.OnCheckedChangeListener {

    final BaseSettingsFragment owner;


    SettingsRadioListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        owner.applyLanguage();
    }
}
