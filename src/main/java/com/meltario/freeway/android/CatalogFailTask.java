/*
 * Handles a successful response that carried no entry as a failed fetch, then logs elapsed time
 * from the callback's start.
 */
package com.meltario.freeway.android;

 class CatalogFailTask implements Runnable {
     final CatalogFetchCallback callback;

     CatalogFailTask(CatalogFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.provider.applyCatalog(null, true);
        AppUtils.logApiTiming(System.currentTimeMillis(), callback.startTime, "getContentCatalog");
    }
}
