/*
 * Builds a JSON description of the app, device and network, uploads it through
 * WebApiRequests.setMetadata, and leaves the response to MetaDataResponseCallback. setMetaData
 * uploads without a profile; setMetaDataWithProfile adds the given profile under the "profile"
 * key. checkOffersAfterSync, catalogManager and listener are shared with the callback, which reads
 * them to report the outcome and, when asked, to refresh the offers catalog.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.util.StepListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * start3 must run before any upload. preferences, sdkManager, handler and requestOptions are
 * all assigned there, and buildMetaData reads preferences and sdkManager.
 */
public class MetaDataManager implements Injector.Component {

    static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "MetaDataManager");
    /**
     * Set through setCheckOffers; the response callback reads it to decide on a catalog refresh
     * and then clears it, so it applies to one upload only.
     */
    boolean checkOffersAfterSync;
    private Context context;
    CatalogManager catalogManager;
    public MetaDataListener listener;
    private FreewaySdkManager sdkManager;
    private Handler handler;
    PreferenceStore preferences = null;
    private WebApiRequests.RequestOptions requestOptions;

    public MetaDataManager(Context context) {
        this.context = context;
    }

    public void setListener(MetaDataListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    public void setMetaData(StepListener syncListener) {

        // With no profile, no "profile" key is sent and onMetaDataSent is never called for this
        // upload.
        setMetaDataWithProfile(syncListener, null);

    }

    public void setMetaDataWithProfile(StepListener syncListener, JSONObject profile) {
        FileLogger.logInfo(LOG_TAG, "setMetaData api call");

        long startTime = System.currentTimeMillis();
        // This first timing log passes 0 where the callback later passes the finish time.
        AppUtils.logApiTiming(0, startTime, "setMetaData");
        JSONObject metaData = buildMetaData();

        if (profile != null) {
            mergeProfile(metaData, profile);
        }

        String json = metaData.toString();
        FileLogger.logInfo(LOG_TAG, "Json to upload: " + json);
        // catalogManager is assigned before the request so the response callback can reset and
        // refresh the catalog through it.
        catalogManager = Injector.get(CatalogManager.class);

        try {

            // With no current activity, the callback gets null for both the dialog manager and the
            // activity.
            ApiCallback<JSONObject> groupResponseHandler = new MetaDataResponseCallback(this, handler,
                    BaseFreewayApplicationLib.currentActivity == null ? null : BaseFreewayApplicationLib.currentActivity.dialogManager, BaseFreewayApplicationLib.currentActivity, true, startTime, profile, syncListener);
            WebApiRequests.setMetadata(groupResponseHandler, json, requestOptions, true);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            if (listener != null) {
                listener.onMetaDataFailed();
            }
        }
    }

    private void mergeProfile(JSONObject metaData, JSONObject profile) {

        try {
            // put replaces any existing value, and buildMetaData never sets "profile", so the key
            // holds exactly the given object.
            metaData.put("profile", profile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void setCheckOffers(boolean checkOffers) {
        this.checkOffersAfterSync = checkOffers;
    }

    private JSONObject buildMetaData() {

        // Result shape: token, locale, extraInfo with deviceLocale, platform "ANDROID",
        // appVersion, an optional identifier from AppUtils, then operator and device objects.
        JSONObject metaData = new JSONObject();

        // A JSONException here skips the rest of this block only; the operator and device blocks
        // are still built.
        try {

            metaData.put("token", preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true));
            metaData.put("locale", AppUtils.getCurrentLocale());

            JSONObject extraInfo = buildExtraInfo();
            metaData.put("extraInfo", extraInfo);
            metaData.put("platform", "ANDROID");
            metaData.put("appVersion", AppUtils.getVersionName(BaseFreewayApplicationLib.getContext()));

            // add clevertap id
            String cleverTapId = AppUtils.getCleverTapId(context);
            if (!TextUtils.isEmpty(cleverTapId)) {
                metaData.put("clevertapId", cleverTapId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //get roaming state
        boolean isRoaming = ConnectivityUtil.getConnectionState(ContextApplication.getContext()).isRoaming();
        String[] networkInfos = Fonts.getMccMnc(context);
        String[] simInfos = Fonts.getSimMccMnc(context);

        // Operator details need both arrays to be non-null and non-empty; otherwise "operator" is
        // sent as an empty object.
        if (networkInfos != null && networkInfos.length > 0
                && simInfos != null && simInfos.length > 0) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("operatorId", preferences.getInt(PreferenceStore.PreferenceKey.RECENT_OPERATOR_ID, true));
                // When the SDK is initialized and the SIMULATE_NETWORK preference is set,
                // roamingState is forced to false and the codes come from CarrierInfo instead of
                // Fonts.
                if (sdkManager.isSdkInitialized() && preferences.getBoolean(PreferenceStore.PreferenceKey.SIMULATE_NETWORK, true)) {

                    jsonObject.put("roamingState", false);
                    jsonObject.put("operatorMCC", CarrierInfo.getMccMnc(context)[0]);
                    jsonObject.put("operatorMNC", CarrierInfo.getMccMnc(context)[1]);
                    jsonObject.put("networkMCC", CarrierInfo.getSimMccMnc(context)[0]);
                    jsonObject.put("networkMNC", CarrierInfo.getSimMccMnc(context)[1]);
                } else {
                    jsonObject.put("roamingState", isRoaming);
                    // operatorMCC and operatorMNC take indexes 0 and 1 of getMccMnc; networkMCC
                    // and networkMNC take those of getSimMccMnc.
                    jsonObject.put("operatorMCC", networkInfos[0]);
                    jsonObject.put("operatorMNC", networkInfos[1]);
                    jsonObject.put("networkMCC", simInfos[0]);
                    jsonObject.put("networkMNC", simInfos[1]);
                }
                metaData.put("operator", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject operator = new JSONObject();
            try {
                metaData.put("operator", operator);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject device = new JSONObject();
            // The same cached string is stored as DEVICE_VERSION after a successful upload.
            device.put("version", Fonts.getCachedString());
            device.put("brand", android.os.Build.BRAND);
            metaData.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return metaData;

    }

    private JSONObject buildExtraInfo() throws JSONException {

        JSONObject obj = new JSONObject();

        obj.put("deviceLocale", AppUtils.getCurrentStandardLocale());

        return obj;
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread's
     * Looper. preferences is fetched before RequestOptions is built from it.
     */
    @Override
    public void start3() {
        sdkManager = Injector.get(FreewaySdkManager.class);
        preferences = Injector.get(PreferenceStore.class);
        requestOptions = new WebApiRequests.RequestOptions(preferences, false, false);
        handler = new Handler();
    }

    /**
     * onMetaDataSent gets the profile's JSON only after a successful upload that carried a
     * profile; onMetaDataFailed is called on every failure path.
     */
    public interface MetaDataListener {
        public void onMetaDataSent(String metaData);

        public void onMetaDataFailed();
    }
}
