package com.meltario.freeway.android;

 /**
  * Runs on the executor when a success callback carried no cache entry.
  */
 class CatalogFailTask implements Runnable {
     final CatalogFetchCallback manager;

     CatalogFailTask(CatalogFetchCallback callback) {
        this.manager = callback;
    }

    @Override
    public void run() {
        manager.provider.applyCatalog(null, true);
        AppUtils.logApiTiming(System.currentTimeMillis(), manager.startTime, "getContentCatalog");
    }
}
