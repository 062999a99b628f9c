/*
 * Background job that fetches the public IP, then clears the busy flag.
 */
package com.meltario.freewaysdk.android.utils;

final class IpFetchTask implements Runnable {
    @Override
    public void run() {
        PublicIpFetcher.fetchPublicIp();
        PublicIpFetcher.inProgress = false;
    }
}
