/*
 * Runnable that passes only the first purchase of a ConsumeTask and the first collected result to
 * the single-purchase listener; any further entries are not passed on.
 */
package com.meltario.freeway.android.billing;

import java.util.List;

class ConsumeResultNotifier implements Runnable {
    final ConsumeTask task;
    final List results;

    ConsumeResultNotifier(ConsumeTask task, List results) {
        this.task = task;
        this.results = results;
    }

    @Override
    public void run() {
        task.consumeListener.onConsumeFinished((Purchase) (task.purchases).get(0), (BillingResult) results.get(0));
    }

}
