/*
 * A one-shot worker thread that runs the manager's denomination fetch so the request leaves the
 * caller's thread.
 */
package com.meltario.freeway.android;

class DenominationFetchThread extends Thread {
    final TopUpDenominationManager manager;

    DenominationFetchThread(TopUpDenominationManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.fetchDenominations();
    }
}
