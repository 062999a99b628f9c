package com.meltario.freewaysdk.android.utils;

final class IpFetchTask implements Runnable {
    @Override
    public void run() {
        NetworkUtils2.fetchPublicIp();
        NetworkUtils2.inProgress = false;
    }
}
