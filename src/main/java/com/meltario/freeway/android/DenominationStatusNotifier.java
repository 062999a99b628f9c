/*
 * Delivers one refresh outcome to the manager's listener on the main thread. The listener is read
 * when the runnable runs, not when it is posted, so a listener cleared in between receives
 * nothing.
 */
package com.meltario.freeway.android;

class DenominationStatusNotifier implements Runnable {
    final boolean statusValue;
    final TopUpDenominationManager manager;

    DenominationStatusNotifier(TopUpDenominationManager manager, boolean statusValue) {
        this.manager = manager;
        this.statusValue = statusValue;
    }

    @Override
    public void run() {
        if(manager.listener != null) {
            manager.listener.onStatusChanged(statusValue);
        }
    }
}
