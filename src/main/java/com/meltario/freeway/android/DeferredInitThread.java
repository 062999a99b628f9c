/*
 * Background thread that runs the AppUtils device check once when started.
 */
package com.meltario.freeway.android;

class DeferredInitThread extends Thread {

    final BaseFreewayApplication application;

    DeferredInitThread(BaseFreewayApplication application) {
        this.application = application;
    }

    @Override
    public void run() {

        AppUtils.initDeviceCheck();
    }
}
