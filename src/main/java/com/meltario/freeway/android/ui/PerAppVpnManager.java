/*
 * Keeps a per-package allow/deny map for VPN routing as a JSONObject, stored as a string under
 * PER_APP_DATA_ENABLE_STATUS in PreferenceStore. The shared instance loads the map once, in its
 * constructor. setAppAllowed and removeApp change the in-memory object and then write its full
 * string form back. isAllowedForVpn reads the map only while enabled is true, and treats packages
 * with no entry as allowed.
 */
package com.meltario.freeway.android.ui;

import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PerAppVpnManager {
    private static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "PerAppVpnStateChecker");
    public static PerAppVpnManager instance;

    private JSONObject perAppData;
    private boolean enabled = false;
    private PreferenceStore settings;

    /**
     * The PreferenceStore must be injected before the stored map is read, because loadPerAppData
     * uses settings.
     */
    private PerAppVpnManager() {
        settings = Injector.get(PreferenceStore.class);
        loadPerAppData();
    }

    public boolean isEnabled(){
        return enabled;
    }

    /**
     * Creates the shared instance on the first call, which triggers the preference read in the
     * constructor.
     */
    public static PerAppVpnManager getInstance() {
        if (instance == null) {
            instance = new PerAppVpnManager();
        }
        return instance;
    }

    public void removeApp(String packageName){
        perAppData.remove(packageName);
        // The whole map is rewritten after every removal, not just the changed key.
        settings.putString(PreferenceStore.PreferenceKey.PER_APP_DATA_ENABLE_STATUS, perAppData
                        .toString(), true);
    }
    public void setAppAllowed(String packageName, boolean isEnabled){
        try {
            perAppData.put(packageName, isEnabled);
            settings.putString(PreferenceStore.PreferenceKey.PER_APP_DATA_ENABLE_STATUS, perAppData
                    .toString(),true);
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void loadPerAppData(){
        String perAppDataStatus = settings.getString(PreferenceStore.PreferenceKey.PER_APP_DATA_ENABLE_STATUS, true);
        try {
            // A missing or empty stored string gives an empty map, and unparseable text also falls
            // back to an empty map in the catch below.
            perAppData = !TextUtils.isEmpty(perAppDataStatus) ? new JSONObject(perAppDataStatus)
                    : new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
            perAppData = new JSONObject();
        }
    }

    public boolean isAllowedForVpn(String packagename){
        FileLogger.logInfo(TAG, "Packagname :: "+packagename+"  is allowed for vpn :: "+(isEnabled() ? perAppData.optBoolean(packagename, true) : true));
        // Example: with enabled true and map {"a":false}, "a" gives false and an unlisted "b"
        // gives the default true; with enabled false, every package gives true.
        return isEnabled() ? perAppData.optBoolean(packagename, true) : true ;
    }

    /**
     * Returns the live map, not a copy, so changes made through it are not stored until
     * setAppAllowed or removeApp writes the map.
     */
    public JSONObject getPerAppData() {
        return perAppData;
    }

    public boolean hasApp(String packageName){
        return perAppData.has(packageName);
    }
}
