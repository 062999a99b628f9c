/*
 * Watches the CatalogManager state value and refreshes the top-up activity through
 * onCatalogUpdated when the state becomes AVAILABLE or UI_UPDATE; other states are ignored.
 */
package com.meltario.freeway.android.ui;

import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager;

class TopUpStateListener extends Observables.ValueObserver<CatalogManager.CatalogState> {

    final TopUpActivity activity;

    TopUpStateListener(TopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChange(final Observables.Value<CatalogManager.CatalogState> subject, final Object... args) {
        // The switch uses subject.getValue() directly, so the observed value must not be null.
        switch (subject.getValue()) {
            case AVAILABLE:
            case UI_UPDATE:
                activity.onCatalogUpdated();
                break;
        }
    }

}
