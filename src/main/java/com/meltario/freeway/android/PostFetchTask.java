package com.meltario.freeway.android;

/**
 * Posted after every fetch, successful or failed, to prune expired images.
 */
class PostFetchTask implements Runnable {
     final CatalogProvider manager;

     PostFetchTask(CatalogProvider manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ImageCache.clearExpiredCache();
    }

}
