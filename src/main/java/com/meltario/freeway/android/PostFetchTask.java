package com.meltario.freeway.android;

/**
 * Posted after every fetch, successful or failed, to prune expired images.
 */
class PostFetchTask implements Runnable {
     final CatalogManager2 manager;

     PostFetchTask(CatalogManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ImageCache.clearExpiredCache();
    }

}
