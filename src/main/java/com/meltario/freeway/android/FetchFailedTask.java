package com.meltario.freeway.android;

/**
 * Publishes the network failure state on the provider's handler thread.
 */
class FetchFailedTask implements Runnable {
    final CatalogProvider provider;

    FetchFailedTask(CatalogProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.setState(CatalogManager.CatalogState.NOT_AVAILABLE, CatalogManager.CatalogError.NETWORK_FETCH_FAILED);
    }
}
