/*
 * Forwards every check change in its radio group to the owner's applySimulationNetwork; neither
 * the group nor the checked id is used.
 */
package com.meltario.freeway.android.ui.settings;

import android.widget.RadioGroup;

class RadioChangeListener implements RadioGroup.OnCheckedChangeListener {

    final BaseSettingsFragment owner;


    RadioChangeListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        owner.applySimulationNetwork();
    }

}
