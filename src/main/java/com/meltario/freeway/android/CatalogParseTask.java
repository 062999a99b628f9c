package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.CatalogProvider.CatalogListener;
import com.meltario.freeway.android.catalog.CatalogData;

import org.json.JSONObject;

/**
 * Runs on the provider's executor. Trackers are updated before applyCatalog. A null parse result
 * still goes in as a non-failed fetch, so the stored data remains.
 */
class CatalogParseTask implements Runnable {
    final CatalogFetchCallback parent;
    final CacheEntry response;

    CatalogParseTask (CatalogFetchCallback parent, CacheEntry entry) {
        this.parent = parent;
        this.response = entry;
    }

    @Override
    public void run() {
        CatalogData catalog = Injector.get(CatalogListener.class).parseCatalog((JSONObject)response.data,
                parent.provider.context);
        parent.provider.updateTrackers(catalog);
        parent.provider.applyCatalog(catalog, false);
        AppUtils.logApiTiming(System.currentTimeMillis(), parent.startTime, "getContentCatalog");

    }
}
