/*
 * Handler callback that applies queued StatsCollector messages on the collector's thread.
 * ADD_DOWNLOAD and ADD_UPLOAD add an event's bytes to the matching bucket of the uid's UidStats
 * and list that entry in pendingStats. START_STATS_COLLECTION flushes and reschedules itself every
 * intervalSeconds, and STOP_STATS_COLLECTION flushes once and sets collecting. FLUSH_STATS flushes
 * and also asks the uploader to send; while collecting is set, each usage event pushes that flush
 * back by 10 seconds.
 */
package com.meltario.vpn;

import android.os.Handler;
import android.os.Message;

class StatsMessageHandler implements Handler.Callback {

    final StatsCollector statsCollector;

    StatsMessageHandler(StatsCollector statsCollector) {

        this.statsCollector = statsCollector;

    }

    @Override
    public boolean handleMessage(Message message) {

        StatsCollector.UidStats appObject;
        // The what field must be a valid VpnAction ordinal; actions without a case here are
        // ignored.
        switch (StatsCollector.ACTIONS[message.what]) {

            case ADD_DOWNLOAD:
                StatsCollector.UsageEvent usageInfo = ((StatsCollector.UsageEvent) message.obj);
                appObject = statsCollector.registry.getOrCreateUidStats(usageInfo.uid);
                // Any category other than the first three, including null, is counted as
                // nonReimbursement.
                if (usageInfo.category == TrafficCategory.SPONSORED) {

                    appObject.sponsored.downloadBytes += usageInfo.bytes;

                } else if (usageInfo.category == TrafficCategory.NONSPONSORED) {

                    appObject.nonSponsored.downloadBytes += usageInfo.bytes;

                } else if (usageInfo.category == TrafficCategory.REIMBURSEMENT) {

                    appObject.reimbursement.downloadBytes += usageInfo.bytes;

                } else {

                    appObject.nonReimbursement.downloadBytes += usageInfo.bytes;

                }

                if (statsCollector.collecting) {

                    // Removing the pending FLUSH_STATS and reposting it makes the flush run 10 s
                    // after the latest event, e.g. events at 0 s and 4 s give one flush at 14 s.
                    statsCollector.handler.removeMessages(VpnAction.FLUSH_STATS.ordinal());
                    statsCollector.handler.sendEmptyMessageDelayed(VpnAction.FLUSH_STATS.ordinal(), 10000);

                }

                // Compared by identity, so each UidStats is listed once per interval however many
                // events it receives.
                if (!statsCollector.pendingStats.contains(appObject)) {
                    statsCollector.pendingStats.add(appObject);

                }

                break;

            case ADD_UPLOAD:
                usageInfo = ((StatsCollector.UsageEvent) message.obj);
                appObject = statsCollector.registry.getOrCreateUidStats(usageInfo.uid);
                if (usageInfo.category == TrafficCategory.SPONSORED) {

                    appObject.sponsored.uploadBytes += usageInfo.bytes;

                } else if (usageInfo.category == TrafficCategory.NONSPONSORED) {

                    appObject.nonSponsored.uploadBytes += usageInfo.bytes;

                } else if (usageInfo.category == TrafficCategory.REIMBURSEMENT) {

                    appObject.reimbursement.uploadBytes += usageInfo.bytes;

                } else {

                    appObject.nonReimbursement.uploadBytes += usageInfo.bytes;

                }

                if (statsCollector.collecting) {

                    statsCollector.handler.removeMessages(VpnAction.FLUSH_STATS.ordinal());
                    statsCollector.handler.sendEmptyMessageDelayed(VpnAction.FLUSH_STATS.ordinal(), 10000);

                }

                if (!statsCollector.pendingStats.contains(appObject)) {

                    statsCollector.pendingStats.add(appObject);

                }

                break;

            case START_STATS_COLLECTION:
                statsCollector.flushToUploader();
                // Rescheduling here keeps the periodic cycle alive; stopCollection breaks it by
                // removing this message.
                statsCollector.handler.sendMessageDelayed(statsCollector.handler.obtainMessage(VpnAction.START_STATS_COLLECTION.ordinal()), statsCollector.intervalSeconds * 1000);
                statsCollector.collecting = false;
                break;

            case STOP_STATS_COLLECTION:
                statsCollector.flushToUploader();
                statsCollector.collecting = true;
                break;

            case FLUSH_STATS:
                statsCollector.flushToUploader();
                statsCollector.uploader.flush();
                break;

        }

        // Returning false lets the Handler also run its own handleMessage, per the
        // Handler.Callback contract.
        return false;

    }

}
