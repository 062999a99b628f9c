/*
 * Finishes a reset request on the client side. Success wipes the locally stored balance, top-up
 * and VPN data and restarts the analytics session. It then adopts new user and customer ids from
 * the response, registers the owner's campaignListener with the session manager, and asks
 * MetaDataManager to check offers and reload metadata. Failure and error paths first dismiss
 * dialog 550. They then show the server's message for a 400 or leave it to ApiCallback's default
 * handling.
 */
package com.meltario.freeway.android.ui.settings;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.core.net.ResultListener;
import com.d.core.net.cache.CacheEntry;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.DataPassNotificationTracker;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.util.StepListener;
import com.meltario.freeway.android.R;
import com.meltario.vpn.control.VpnFacade;

import org.json.JSONObject;

/**
 * Handles the response of the reset request.
 */

class ResetResponseHandler extends ApiCallback<JSONObject> {

    final BaseSettingsFragment owner;
    /**
     * This field is used only to dismiss dialog 550, in each of the three outcomes.
     */
    final DialogManager eventLogger;


    ResetResponseHandler(BaseSettingsFragment owner, Handler mainHandler, DialogManager dialogManager,
                         final Activity activity, final boolean cancelInFlight, DialogManager eventLogger) {
        super(mainHandler, dialogManager, activity, cancelInFlight);
        this.owner = owner;
        this.eventLogger = eventLogger;
    }

    @Override
    protected void onSuccess(int code, CacheEntry<JSONObject> entry) {
        super.onSuccess(code, entry);
        // This runs after the base class's success handling. The id 550 is the same one that
        // onFail reuses for its own error dialog.
        eventLogger.dismissDialog(550);
        // Marks the reset as done and zeroes the earned byte counter, the balance, the pending
        // top-up ids and the amount. The string values, such as the pin code and the completed
        // top-up ids, are cleared by storing null.
        owner.settings.putBoolean(PreferenceStore.PreferenceKey.IS_RESET_DONE, true, true);
        owner.settings.putLong(PreferenceStore.PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES,
                                                0L, true);
        owner.settings.putInt(PreferenceStore.PreferenceKey.BALANCE, 0, true);
        owner.settings.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, 0, true);
        owner.settings.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
        owner.settings.putDouble(PreferenceStore.PreferenceKey.PENDING_TOPUP_AMOUNT, 0.0, true);
        owner.settings.putString(PreferenceStore.PreferenceKey.PENDING_TOPUP_DATA_AMOUNT, null, true);
        owner.settings.putString(PreferenceStore.PreferenceKey.TOPUP_PIN_CODE, null, true);
        owner.settings.putString(PreferenceStore.PreferenceKey.COMPLETED_PIN_BASED_TOPUP_IDS, null, true);
        // Local VPN data is cleared, the analytics session is stopped and a new one started, and
        // pass notifications are forgotten, all before the new ids from the response are applied
        // below.
        VpnFacade.clearStoredData(BaseFreewayApplicationLib.getInstance(), false);
        AppseeManager.getInstance().stopSession(false, true);
        AppseeManager.getInstance().startNewSession();
        DataPassNotificationTracker.getInstance().clearAll();

        // An id is adopted only when the key exists and its value is non-empty. A missing or blank
        // id leaves APP_USER_ID as it was. setUserId also receives whether the stored phone number
        // is a test number.
        if (entry.data.has("id") && !TextUtils.isEmpty(entry.data.optString("id"))) {
            AppseeManager.getInstance().setUserId(AppUtils.isTestPhoneNumber(owner.settings.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER, true)), entry.data.optString("id"));
            owner.settings.putString(PreferenceStore.PreferenceKey.APP_USER_ID, entry.data.optString("id"), true);
            FileLogger.logInfo(BaseSettingsFragment.TAG, "After Reset UserId :: " + owner.settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));
        }

        if (entry.data.has("customerId") && !TextUtils.isEmpty(entry.data.optString("customerId"))) {
            owner.settings.putString(PreferenceStore.PreferenceKey.APP_CUSTOMER_ID, entry.data.optString("customerId"), true);
            FileLogger.logInfo(BaseSettingsFragment.TAG, "After Reset customerId :: " + owner.settings.getString(PreferenceStore.PreferenceKey.APP_CUSTOMER_ID, true));
        }

        // This runs after both id blocks. It therefore sees the new values, or the previous ones
        // when the response left them out.
        owner.reportIdentity();

        // The listener is registered before the metadata reload below is requested.
        owner.sessionManager.addCatalogListener(owner.campaignListener);

        final MetaDataManager metaDataManager = Injector.get(MetaDataManager.class);
        metaDataManager.setCheckOffers(true);
        metaDataManager.setMetaData((StepListener) null);
    }

    @Override
    protected boolean onFail(int code, ResultListener.Error error, CacheEntry<JSONObject> entry) {
        eventLogger.dismissDialog(550);
        String errorMsg = null;
        // The message is read from an "error" object in the response body. A missing entry, body
        // or error object leaves errorMsg null. When the object has no message, optString yields
        // an empty string, not null.
        if (entry != null && entry.data != null && entry.data.optJSONObject("error") != null) {
            errorMsg = entry.data.optJSONObject("error").optString("message");
        }
        if (errorMsg != null) {
            // Only a 400 that carries a server message gets the custom dialog and a server-error
            // report. Any other code, or a missing message, falls back to ApiCallback's handling.
            if (code == 400) {
                ((BaseActivity) owner.activity).dialogManager
                        .showOkDialog(owner.getResources().getString(R.string.dialog_heading_error), errorMsg,
                                550);
                ErrorReporter.getInstance()
                        .reportServerError(errorMsg, R.string.error_cause_api_failure, "reset", code, error);
            } else {
                super.onFail(code, error, entry);
            }
        } else {
            super.onFail(code, error, entry);
        }
        // The failure is reported as handled whichever branch ran.
        return true;
    }

    @Override
    protected boolean onError(int code, Exception error) {
        // The dialog is dismissed before the base error handling, and the base result is returned
        // unchanged.
        eventLogger.dismissDialog(550);
        return super.onError(code, error);
    }
}
