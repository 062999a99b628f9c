/*
 * Writes each check change of LauncherFragment's force_att checkbox straight to the fragment's
 * PreferenceStore under USE_ATT, with no other side effect.
 */
package com.meltario.freeway.android.ui.fragments;

import android.widget.CompoundButton;

import com.meltario.freeway.android.PreferenceStore;

class AttCheckListener implements CompoundButton.OnCheckedChangeListener {
    final LauncherFragment fragment;
    AttCheckListener(LauncherFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.settings.putBoolean(PreferenceStore.PreferenceKey.USE_ATT, isChecked, true);
    }
}
