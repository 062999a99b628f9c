/*
 * Sets default listener behaviour for VPN API calls. shouldRetry and onFail return true, onError
 * returns false, and retry, cancel, error and success are only logged. reportResult forwards the
 * URL, name and byte counters held by ResultListener to ApiEventReporter.
 */
package com.meltario.vpn.api;

import android.os.Handler;

import com.d.a.a.LogTags;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.vpn.ApiEventReporter;

import org.json.JSONObject;

public class VpnCallback<T> extends ResultListener<T> {


    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "VpnBaseNetworkCallback");

    public VpnCallback(Handler handler) {
        super(handler);
    }

    @Override
    protected boolean shouldRetry() {
        return true;
    }

    @Override
    protected void onRetry(int retry) {
        Logger.debugValue(TAG, "29550c303d617759365b3147", retry);
    }

    @Override
    protected void onProgress() {}

    @Override
    protected void onCancel() {
        Logger.debug(TAG, "145e3b232a22515a");
    }

    /**
     * The exception itself is neither logged nor rethrown here; only a fixed message is written.
     */
    @Override
    protected boolean onError(int retry, Exception e) {
        Logger.debug(TAG, "145e3d30362e46");

        return false;
    }

    @Override
    protected void onSuccess(int retry, CacheEntry<T> response) {
        Logger.debug(TAG, "145e2b372722514530");
    }

    @Override
    protected boolean onFail(int retry, ResultListener.Error error, CacheEntry<T> response) {
        return true;
    }

    /**
     * Combines the download time with the fields kept by ResultListener. A null throwable gives a
     * null error description, and a throwable's own message may also be null.
     */
    public void reportResult(CacheEntry<JSONObject> result, int dlDuration, Throwable th) {
        String url = this.url;
        String method = this.name;
        long bytesDownloaded = this.bytesDone;
        long contentLength = this.bytesTotal;
        String errorDescription = null;
        if (th != null) {
            errorDescription = th.getMessage();
        }
        ApiEventReporter.getInstance().reportApiCall(result, dlDuration, url, method, bytesDownloaded, contentLength, errorDescription);
    }

}
