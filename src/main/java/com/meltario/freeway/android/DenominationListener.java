/*
 * Callback told whether a denomination refresh succeeded; the manager delivers it on the main
 * thread.
 */
package com.meltario.freeway.android;

public interface DenominationListener {
    void onStatusChanged(boolean success);
}
