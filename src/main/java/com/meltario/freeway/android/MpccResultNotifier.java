/*
 * Runnable that delivers one MpccResponse to every listener registered on an
 * MpccActivationHandler.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;

import java.util.ArrayList;
import java.util.List;

class MpccResultNotifier implements Runnable {

    final MpccActivationHandler activationManager;
    final MpccActivationHandler.MpccResponse result;

    MpccResultNotifier(MpccActivationHandler activationManager, MpccActivationHandler.MpccResponse result) {
        this.activationManager = activationManager;
        this.result = result;
    }

    @Override
    public void run() {
        List<MpccActivationHandler.MpccActivationListener> mpccActivationListenerList;

        // The list is copied under the shared lock, and the callbacks run after the lock is
        // released. So a listener may register or unregister during onResult without affecting
        // this pass and without holding the lock.
        synchronized (MpccActivationHandler.lock) {
            mpccActivationListenerList = new ArrayList<MpccActivationHandler.MpccActivationListener>(activationManager.listeners);
        }
        FileLogger.logInfo("MpccActivationHandler", "postResponseResultOnUiThread=> mpccActivationListenerList size : " + mpccActivationListenerList.size());
        for (MpccActivationHandler.MpccActivationListener activationListener : mpccActivationListenerList) {
            // Null entries in the list are skipped.
            if (activationListener != null) {
                activationListener.onResult(result);
            }
        }

    }
}
