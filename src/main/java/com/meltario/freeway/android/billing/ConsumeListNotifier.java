/*
 * Runnable that hands a ConsumeTask's whole purchase list, and the results collected for it in the
 * same order, to the task's list listener.
 */
package com.meltario.freeway.android.billing;

import java.util.List;

class ConsumeListNotifier implements Runnable {
    final ConsumeTask task;
    final List results;

    ConsumeListNotifier(ConsumeTask task, List results) {
        this.task = task;
        this.results = results;
    }
    @Override
    public void run() {
        task.listListener.onConsumeMultiFinished(task.purchases, results);
    }

}
