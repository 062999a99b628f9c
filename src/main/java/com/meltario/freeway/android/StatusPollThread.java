/*
 * A worker thread that calls cancelAppDownload on the given manager's install watcher, away from
 * the caller's thread.
 */
package com.meltario.freeway.android;

class StatusPollThread extends Thread {
    final AppInstallDialogManager manager;

    StatusPollThread(AppInstallDialogManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.installWatcher.cancelAppDownload();
    }
}
