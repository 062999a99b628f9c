/*
 * Clears the launcher's first tap counter and its armed-timer flag, so counting restarts from
 * zero.
 */
package com.meltario.freeway.android.ui.fragments;

class ResetFirstTapFlagsRunnable implements Runnable {
    final LauncherFragment fragment;

    ResetFirstTapFlagsRunnable(LauncherFragment outer) {
        fragment = outer;
    }

    @Override
    public void run() {
        fragment.firstTapCount = 0;
        fragment.firstTapTimerArmed = false;
    }
}
