/*
 * Handles the reply to a denomination request. A successful body is loaded into the manager's
 * store and the listener is told the outcome. Failures and errors report false and may show a
 * toast. Every listener call and toast goes through the manager, which posts them to the main
 * thread.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;

import org.json.JSONException;
import org.json.JSONObject;

class DenominationResponseHandler extends ApiCallback<JSONObject> {
    final TopUpDenominationManager manager;

    DenominationResponseHandler(TopUpDenominationManager manager, Handler handler, DialogManager dialogManager, Activity activity, boolean showProgress) {
        super(handler, dialogManager, activity, showProgress);
        this.manager = manager;
    }

    @Override
    protected void onSuccess(int statusCode, CacheEntry<JSONObject> jsonCacheEntry) {
        super.onSuccess(statusCode, jsonCacheEntry);

        // The refresh time is saved on any success, even one with no body, so the 24-hour interval
        // restarts without the store changing.
        manager.saveRefreshTime();
        logError(jsonCacheEntry, statusCode, null);

        try {
            if(jsonCacheEntry.data != null) {
                // The locale is recorded before loading so shouldRefresh can later compare it with
                // the stored one; it stays unset until a body arrives.
                manager.activeLocale = manager.settings.getString(PreferenceStore.PreferenceKey.CURRENT_ACTIVE_LOCALE, true);
                manager.denominationStore.load(jsonCacheEntry.data);
                manager.notifyListener(true);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            manager.notifyListener(false);
        }
    }

    @Override
    protected boolean onFail(int statusCode, ResultListener.Error error, CacheEntry<JSONObject> jsonCacheEntry) {
        manager.notifyListener(false);
        logError(jsonCacheEntry, statusCode, null);
        // Only an error object with a non-empty message gives a toast; the listener was already
        // told false above.
        if(jsonCacheEntry != null && jsonCacheEntry.data != null && jsonCacheEntry.data.has("error")) {
            JSONObject errorObj = jsonCacheEntry.data.optJSONObject("error");
            String message = errorObj != null ? errorObj.optString("message") : null;

            if(!TextUtils.isEmpty(message)) {
                manager.showToast(message);
            }
        }

        return super.onFail(statusCode, error, jsonCacheEntry);
    }

    @Override
    protected boolean onError(int statusCode, Exception error) {
        manager.notifyListener(false);
        logError(null, statusCode, error);
        if(error != null) {
            manager.showToast(error.toString());
        }
        return super.onError(statusCode, error);
    }
}
