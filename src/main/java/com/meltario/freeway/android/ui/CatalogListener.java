/*
 * Forwards every change of the catalog state value to the launcher's handleCatalogState for as
 * long as this observer stays registered.
 */
package com.meltario.freeway.android.ui;

import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager;

class CatalogListener extends Observables.ValueObserver<CatalogManager.CatalogState> {
    final BaseLauncherActivity launcher;
    CatalogListener(BaseLauncherActivity launcher){this.launcher = launcher;}

    @Override
    public void onChange(Observables.Value<CatalogManager.CatalogState> value, Object... args) {
        launcher.handleCatalogState(value);
    }
}
