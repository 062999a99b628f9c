package com.meltario.freeway.android.ui.settings;

/**
 * Clears the tap counter and the scheduled flag.
 */

class ResetFlagClearer implements Runnable {

    final BaseSettingsFragment owner;


    ResetFlagClearer(BaseSettingsFragment owner) {
        this.owner = owner;
    }

    /**
     * Both fields are cleared together, so counting restarts from zero.
     */
    @Override
    public void run() {
        owner.tapCount = 0;
        owner.unlockScheduled = false;
    }
}
