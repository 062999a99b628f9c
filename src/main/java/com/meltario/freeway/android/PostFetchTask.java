/*
 * Clears expired entries from ImageCache; applyCatalog posts it after every fetch outcome.
 */
package com.meltario.freeway.android;

class PostFetchTask implements Runnable {
     final CatalogProvider provider;

     PostFetchTask(CatalogProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        ImageCache.clearExpiredCache();
    }

}
