/*
 * Keeps LauncherFragment's sandbox key field and stored settings in step with the use_sandbox_key
 * checkbox. Checking shows the key field, filled from storage or with the default app key;
 * unchecking hides it and clears the stored key. Either way the checked state is then persisted
 * under IS_SANDBOX_KEY.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;
import android.widget.CompoundButton;

import com.meltario.freeway.android.FreewayConfig;
import com.meltario.freeway.android.PreferenceStore;

class SandboxCheckListener implements CompoundButton.OnCheckedChangeListener {
    final LauncherFragment fragment;
    SandboxCheckListener(LauncherFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            final String sandboxKey = fragment.settings.getString(PreferenceStore.PreferenceKey.SANDBOX_KEY, true);
            // Only null falls back to the default here, while onCreateView also treats an empty
            // string as unset; the default is saved too so later reads find it.
            if(sandboxKey != null) {
                fragment.sandboxKeyField.setText(sandboxKey);
            } else {
                fragment.sandboxKeyField.setText(FreewayConfig.getDefaultAppKey());
                fragment.settings.putString(PreferenceStore.PreferenceKey.SANDBOX_KEY, FreewayConfig.getDefaultAppKey(), true);
            }
            fragment.sandboxContainer.setVisibility(View.VISIBLE);
        } else {
            fragment.sandboxContainer.setVisibility(View.GONE);
            // When not using sandbox key, erase key from persistence store.
            fragment.settings.putString(PreferenceStore.PreferenceKey.SANDBOX_KEY, null, true);

        }
        fragment.settings.putBoolean(PreferenceStore.PreferenceKey.IS_SANDBOX_KEY, isChecked, true);
    }
}
