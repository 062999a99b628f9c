/*
 * Watches the catalog state for SponsoredUsageHandler: on AVAILABLE or UI_UPDATE it removes itself
 * from the catalog state holder before scheduling a stats refresh, and it ignores NO_CHANGE and
 * any other state.
 */
package com.meltario.freeway.android;

import com.d.core.util.Observables;

class SponsoredUsageListener extends Observables.ValueObserver<CatalogManager.CatalogState> {
    final SponsoredUsageHandler handler;
    SponsoredUsageListener(SponsoredUsageHandler owner) {
        super();
        this.handler = owner;
    }

    @Override
    public void onChange(Observables.Value<CatalogManager.CatalogState> value, Object... args) {
        switch (value.getValue()) {
            case AVAILABLE:
            case UI_UPDATE:
                handler.catalogManager.stateHolder.removeObserver(handler.catalogStateObserver);
                handler.scheduleStatsRefresh();
        }
    }
}
