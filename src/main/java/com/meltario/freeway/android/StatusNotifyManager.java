/*
 * Passes VPN connection state changes on to java.util.Observer instances: each onVpnStateChanged
 * marks the observable changed and hands the VpnState to notifyObservers. The single instance is
 * created on the first getInstance call.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.vpn.control.ConnectionStateListener;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import java.util.Observable;

public class StatusNotifyManager extends Observable implements ConnectionStateListener {
    private static StatusNotifyManager instance;
    private static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "StatusNotifyManager");

    private StatusNotifyManager() {
    }

    public static StatusNotifyManager getInstance() {
        if (instance == null) {
            instance = new StatusNotifyManager();
        }
        return instance;
    }

    @Override
    public void onVpnStateChanged(VpnState state) {
        FileLogger.logInfo(LOG_TAG, "StatusNotifyManager onVpnStateChanged is called.");
        if (state == VpnState.CONNECTED) {
        }
        // Without setChanged, notifyObservers would not call any observer.
        setChanged();
        notifyObservers(state);
    }

    public void registerListener() {
        FileLogger.logInfo(LOG_TAG, "registerListener for VpnConnection state in StatusNotifyManager class");
        VpnFacade.dispatchRequest(this);
    }
}
