package com.meltario.freeway.android;

/**
 * Publishes the network failure state on the manager's handler thread.
 */
class FetchFailedTask implements Runnable {
    final CatalogProvider manager;

    FetchFailedTask(CatalogProvider manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.setState(CatalogManager.CatalogState.NOT_AVAILABLE, CatalogManager.CatalogError.NETWORK_FETCH_FAILED);
    }
}
