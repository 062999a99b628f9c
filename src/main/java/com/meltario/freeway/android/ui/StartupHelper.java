package com.meltario.freeway.android.ui;

import com.meltario.freeway.android.CatalogStats;

/**
 * Work done each time the home screen starts: the offer counts of a catalogue that has been
 * shown since the last report are sent.
 */
final class StartupHelper {

    private StartupHelper() {
    }

    static void runStartupTasks() {
        CatalogStats stats = CatalogStats.getInstance();
        if (stats.isVisible()) {
            stats.sendCatalogEvent();
        }
    }
}
