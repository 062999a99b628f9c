/*
 * A base fragment that takes the shared PreferenceStore from the Injector in onCreate, so
 * subclasses can read settings only after calling super.onCreate.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;

public class ConfiguredFragment extends Fragment {

    protected PreferenceStore settings;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = Injector.get(PreferenceStore.class);
    }
}
