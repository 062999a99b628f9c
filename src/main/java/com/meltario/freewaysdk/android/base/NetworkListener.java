package com.meltario.freewaysdk.android.base;

public interface NetworkListener {
    /**
     * Notifies listeners of change in network status
     * @param networkType type of network connected via
     * @param status connection status
     */
    void onConnectivityChanged(NetworkType networkType, boolean status);
}
