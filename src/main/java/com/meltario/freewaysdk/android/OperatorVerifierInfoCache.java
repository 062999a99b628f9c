/*
 * Caches, in memory and in PreferenceStore, a JSON snapshot of the mobile operator together with
 * the eligibility verifier result found on it, so the result can be reused while the device stays
 * on the same operator. cacheOperatorInfo builds that snapshot with buildOperatorJson and saves
 * it. getCachedVerifierInfo builds a snapshot of the current network without verifier data,
 * compares the two with isSameOperator and returns the stored verifier fields on a match. Both act
 * only on a connected mobile network. A mismatch drops the cache, and writes go through
 * saveCachedInfo under a lock so the field and the stored string change together.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorVerifierInfoCache {
    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, "OperatorVerifierInfoCacheHandler");

    private PreferenceStore cacheStore;
    private ConnectivityReceiver operatorInfoProvider;
    private Context context;
    /**
     * Null when nothing is stored, when the stored text fails to parse, or after clearCachedInfo.
     */
    private JSONObject cachedInfo;
    /**
     * Guards saveCachedInfo so the field and the stored string are updated as one step.
     */
    private Object lock = new Object();

    OperatorVerifierInfoCache(PreferenceStore store, ConnectivityReceiver provider, Context context) {
        this.cacheStore = store;
        this.operatorInfoProvider = provider;
        this.context = context;
        // Loads at construction so getCachedVerifierInfo can match against previously stored data.
        loadCachedInfo();
    }

    private void loadCachedInfo() {
        String cachedJson = cacheStore.getString(PreferenceStore.PreferenceKey.CACHED_NETWORK_AND_OPERATOR_STATE);
        // An empty or missing string leaves cachedInfo null; invalid JSON is printed and also
        // leaves it null.
        if(!TextUtils.isEmpty(cachedJson)) {
            try {
                cachedInfo = new JSONObject(cachedJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveCachedInfo(JSONObject operatorInfo) {
        synchronized (lock) {
            cachedInfo = operatorInfo;
            // A null operatorInfo stores null instead of JSON text, clearing the stored entry
            // along with the field.
            cacheStore.setString(PreferenceStore.PreferenceKey.CACHED_NETWORK_AND_OPERATOR_STATE,
                    (operatorInfo == null) ? null : operatorInfo.toString());
        }
    }

    public void clearCachedInfo() {
        saveCachedInfo(null);
    }

   /**
    * Returns null when the network state or its CarrierInfo is null. Verifier data is added only
    * for a non-null operator other than DUMMY, so the snapshot that getCachedVerifierInfo builds
    * with null carries carrier fields only.
    */
   public JSONObject buildOperatorJson(ConnectivityReceiver.NetworkState networkState,
                                             EligibilityManager.OPERATOR operator) {
        ConnectivityReceiver.NetworkState previousNetworkState = networkState;
        if(previousNetworkState != null) {
            ConnectivityReceiver.NetworkState.CarrierInfo previousCarrierInfo = previousNetworkState.getInfo();
            if (previousCarrierInfo != null) {
                JSONObject currentOperator = null;
                try {
                    currentOperator = new JSONObject();
                    currentOperator.put("operatorMcc", previousCarrierInfo.mcc);
                    currentOperator.put("operatorMnC", previousCarrierInfo.mnc);
                    currentOperator.put("", previousCarrierInfo.simMcc);
                    currentOperator.put("", previousCarrierInfo.simMnc);
                    currentOperator.put("isRoaming", previousCarrierInfo.roaming);
                    if(operator != null && operator != EligibilityManager.OPERATOR.DUMMY) {
                        JSONObject verifierInfo = new JSONObject();
                        currentOperator.put("verifierInfo", verifierInfo);
                        verifierInfo.put("eligibilityOperatorName", operator.name());
                        verifierInfo.put("isEligible", operator.isEligible());
                        verifierInfo.put("appMode", cacheStore.getString(PreferenceStore.PreferenceKey.ENVIRONMENT_MODE));
                        verifierInfo.put("operatorId", operator.getOperatorId());
                        verifierInfo.put("operatorType", operator.getOperatorType());
                        if(operator.getEligibilityLogicVerifierType() != null) {
                            // Stored as an enum ordinal, so reordering that enum's constants
                            // changes how existing cached values are read back.
                            verifierInfo.put("eligibilityLogicType", operator.getEligibilityLogicVerifierType().ordinal());
                        }
                    }
                } catch (JSONException e) {
                    // On a JSON error the partly filled object is still returned.
                    e.printStackTrace();
                }
                return currentOperator;
            }
        }

        return null;
    }

    /**
     * Either argument null gives false. optInt and optBoolean return 0 and false for missing keys,
     * so a key absent from both objects still compares equal.
     */
    public boolean isSameOperator(JSONObject oldOperator, JSONObject newOperator) {
        if(oldOperator != null && newOperator != null) {
            int oldOperatorMcc = oldOperator.optInt("operatorMcc");
            int oldOperatorMnc = oldOperator.optInt("operatorMnC");
            int oldOperatorSimMcc = oldOperator.optInt("");
            int oldOperatorSimMnc = oldOperator.optInt("");
            boolean oldOperatorIsRoaming = oldOperator.optBoolean("isRoaming");

            int newOperatorMcc = newOperator.optInt("operatorMcc");
            int newOperatorMnc = newOperator.optInt("operatorMnC");
            int newOperatorSimMcc = newOperator.optInt("");
            int newOperatorSimMnc = newOperator.optInt("");
            boolean newOperatorIsRoaming = newOperator.optBoolean("isRoaming");
            if(oldOperatorMcc == newOperatorMcc
                    && oldOperatorMnc == newOperatorMnc
                    && oldOperatorSimMcc == newOperatorSimMcc
                    && oldOperatorSimMnc == newOperatorSimMnc
                    && oldOperatorIsRoaming == newOperatorIsRoaming) {
                return true;
            }
        }

        return false;
    }

    public CachedVerifierInfo getCachedVerifierInfo(ConnectivityReceiver.NetworkState currentNetworkState) {
        // Only a connected mobile network is looked up; Wi-Fi, disconnected or null states return
        // null without touching the cache.
        if(currentNetworkState == null
                || currentNetworkState.getType() != ConnectivityManager.TYPE_MOBILE
                || currentNetworkState.getConnectionType() != ConnectivityReceiver.ConnectionType.CONNECTED) {
            return null;
        }

        // If the network has no CarrierInfo this is null, isSameOperator fails and any existing
        // cache is dropped below.
        JSONObject currentOperator = buildOperatorJson(currentNetworkState, null);

        // Reads the field once so the match check and the field reads use one object even if
        // saveCachedInfo replaces it on another thread.
        JSONObject cachedOperator = cachedInfo;
        Logger.debugExtra(logTag, "", "getCachedOperatorVerifierInfoForCurrentNetwork=> is currentOperator null: "+(currentOperator==null)+" , is cachedOperator null: "+(cachedOperator==null));
        if(cachedOperator != null && isSameOperator(cachedOperator, currentOperator)) {
            JSONObject cachedVerifierInfo = cachedOperator.optJSONObject("verifierInfo");
            // A matching entry without verifierInfo, as saved for a null or DUMMY operator,
            // returns null and stays cached.
            if(cachedVerifierInfo != null) {
                String operatorName = cachedVerifierInfo.optString("eligibilityOperatorName");
                // Missing keys fall back to org.json defaults: operatorId and eligibilityLogicType
                // 0, isEligible false, and appMode and operatorName empty strings.
                int operatorId = cachedVerifierInfo.optInt("operatorId");
                // NOT_SUPPORTED is kept when the key is absent or holds JSON null.
                OperatorType operatorType = OperatorType.NOT_SUPPORTED;
                if(!cachedVerifierInfo.isNull("operatorType")){
                    String strType = cachedVerifierInfo.optString("operatorType");
                    operatorType = OperatorType.getOperatorType(strType);
                }
                int logicType = cachedVerifierInfo.optInt("eligibilityLogicType");
                 
                String  appMode = cachedVerifierInfo.optString("appMode");
                boolean eligibility = cachedVerifierInfo.optBoolean("isEligible");
                return new CachedVerifierInfo(operatorName, appMode, eligibility, logicType, operatorId, operatorType);
            }
        } else if(cachedOperator != null) {
            // The cached operator no longer matches the current network, so drop it.
            saveCachedInfo(null);
        }

        return null;
    }

    public void cacheOperatorInfo(ConnectivityReceiver.NetworkState currentNetworkState,
                                        EligibilityManager.OPERATOR operator) {
        // Same connected-mobile guard as getCachedVerifierInfo, so nothing is cached for Wi-Fi or
        // disconnected states.
        if(currentNetworkState == null
                || currentNetworkState.getType() != ConnectivityManager.TYPE_MOBILE
                || currentNetworkState.getConnectionType() != ConnectivityReceiver.ConnectionType.CONNECTED) {
            return;
        }

        // Overwrites any earlier entry; when the network has no CarrierInfo this is null and the
        // save below clears the cache instead.
        JSONObject currentOperator = buildOperatorJson(currentNetworkState, operator);
        String message = SdkUtils.decryptHexString("");
        Logger.debugExtra(logTag, "",
                String.format(message, currentOperator));
        saveCachedInfo(currentOperator);
    }

    /**
     * Plain holder for the verifier fields read back from the cache; toString leaves out appMode.
     */
    class CachedVerifierInfo {
        String operatorName;
        boolean isEligible;
        int eligibilityLogicType;
        int operatorId;
        String appMode;
        OperatorType operatorType;
        public CachedVerifierInfo(String operatorName,String appMode, boolean isEligible,
                                  int eligibilityLogicType,
                                  int operatorId, OperatorType operatorType) {
            this.operatorName = operatorName;
            this.isEligible = isEligible;
            this.eligibilityLogicType = eligibilityLogicType;
            this.operatorId = operatorId;
            this.operatorType = operatorType;
            this.appMode = appMode;
        }

        @Override
        public String toString() {
            return "operatorName: " + operatorName + " ,isEligible: " + isEligible
                    + " ,eligibilityLogicType: " + eligibilityLogicType
                    + " ,operatorId: " + operatorId + " ,operatorType: " + operatorType;
        }
    }
}
