/*
 * Clears the launcher's second tap counter and its armed-timer flag, so the next tap starts a new
 * count.
 */
package com.meltario.freeway.android.ui.fragments;

class ResetSecondTapFlagsRunnable implements Runnable {
    final LauncherFragment fragment;

    ResetSecondTapFlagsRunnable(LauncherFragment outer) {
        fragment = outer;
    }

    @Override
    public void run() {
        fragment.secondTapCount = 0;
        fragment.secondTapTimerArmed = false;
    }
}
