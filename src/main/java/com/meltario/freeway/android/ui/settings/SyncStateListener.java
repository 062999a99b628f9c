/*
 * On a catalog change, whether or not it came from cache, removes the owner's campaignListener
 * from the session manager. It then restarts the injected SessionTracker by shutting it down and
 * starting it again.
 */
package com.meltario.freeway.android.ui.settings;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.SessionTracker;

/**
 * Unregisters itself once the catalog changes and restarts the session tracker.
 */

class SyncStateListener implements CatalogManager.CatalogListener {

    final BaseSettingsFragment owner;


    SyncStateListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public void onCatalogChanged(boolean fromCache) {
        owner.sessionManager.removeCatalogListener(owner.campaignListener);
        SessionTracker sessionTracker = Injector.get(SessionTracker.class);
        sessionTracker.shutdown();
        sessionTracker.start();
    }

}
