/*
 * Runnable making one checkOffers call on its manager; runInBackground submits it to the
 * single-thread executor.
 */
package com.meltario.smb.backgroundtask;

class OfferCheckTask implements Runnable {
    final AppsOfferNotificationManager manager;

    OfferCheckTask(AppsOfferNotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.checkOffers();
    }

}
