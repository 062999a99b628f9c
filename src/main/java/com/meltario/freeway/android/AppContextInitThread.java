/*
 * Thread that fetches the advertising ID through AppUtils using the application context when
 * started.
 */
package com.meltario.freeway.android;

class AppContextInitThread extends Thread {

    final BaseFreewayApplication application;

    AppContextInitThread(BaseFreewayApplication application) {
        this.application = application;
    }

    @Override
    public void run() {

        AppUtils.fetchAdvertisingId(application.getApplicationContext());
    }
}
