/*
 * Runnable that forwards a network change to every observer in NetworkStateListener.listeners.
 */
package com.meltario.freeway.android;

import com.d.core.app.ContextApplication;

class NetworkStateNotifier implements Runnable{

    final NetworkStateListener.StateChange event;

    NetworkStateNotifier(NetworkStateListener.StateChange networkStateChangedEvent) {
        event = networkStateChangedEvent;
    }

    @Override
    public void run() {
        // The state is read when this runs, not when the event was made, and each observer gets it
        // alongside the event's networkInfo.
        NetworkStateListener.NetworkStateEvent changeEvent = NetworkStateListener.getNetworkState(ContextApplication.getContext());

        if (!NetworkStateListener.listeners.isEmpty()) {
            for (NetworkStateListener.NetworkStateObserver listener : NetworkStateListener.listeners) {
                listener.onNetworkStateChanged(event.networkInfo, changeEvent);
            }
        }
    }
}
