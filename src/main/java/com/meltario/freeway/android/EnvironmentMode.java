/*
 * Holds static environment switches: init reads a development flag from resources, sets the
 * FileLogger and SDK log levels and the in-app settings flag, then stores the production flag
 * again, which release builds pin to true. settings is fetched from Injector when the class
 * initializes, so PreferenceStore must already be registered by then.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.Session;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class EnvironmentMode {

    /**
     * False until init runs, so a setProduction call before init stores true.
     */
    private static boolean debugMode = false;
    private static PreferenceStore settings = Injector.get(PreferenceStore.class);
    /**
     * debugMode is assigned first because the setProduction call at the end depends on it.
     */
    public synchronized static void init(Context context) {
        // set debugMode
        debugMode = context.getResources().getBoolean(R.bool.is_development);
        if (debugMode) {
            FileLogger.setLogLevel(FileLogger.LogLevel.VERBOSE);
            setLogLevel(com.meltario.freewaysdk.android.LogLevel.DEBUG);
            settings.putBoolean(PreferenceKey.ENABLE_IN_APP_SETTINGS, true, true);
        } else {
            FileLogger.setLogLevel(FileLogger.LogLevel.DEFAULT);
            setLogLevel(com.meltario.freewaysdk.android.LogLevel.ERROR);
            settings.putBoolean(PreferenceKey.ENABLE_IN_APP_SETTINGS, false, true);
        }
        // set isProduction
        setProduction(settings.getBoolean(PreferenceKey.IS_PRODUCTION,true));
    }

        public static void setLogLevel(com.meltario.freewaysdk.android.LogLevel level) {
                ArrayList<BasicNameValuePair> logLevelList = new ArrayList<BasicNameValuePair>();
                logLevelList.add(new BasicNameValuePair("LogLevel", String.valueOf(level)));
                // The level's string form goes to the SDK as a "LogLevel" parameter; any result
                // other than ErrorCode.NONE shows a toast.
                if (Session.applyParameters(logLevelList) != ErrorCode.NONE){
                        AppUtils.showToast("There is an issue when set log level", Toast.LENGTH_SHORT, true);
                }
        }

    public synchronized static void setProduction(boolean isProduction) {
        // In debug mode the given value is stored; otherwise true is stored whatever was passed.
        if (debugMode) {
            settings.putBoolean(PreferenceKey.IS_PRODUCTION, isProduction, true);
        } else {
            // for release should only use production
            settings.putBoolean(PreferenceKey.IS_PRODUCTION, true, true);
        }
    }

    /**
     * Each call reads the preference again, so a setProduction change shows at once.
     */
    public static boolean isProduction() {
        return settings.getBoolean(PreferenceKey.IS_PRODUCTION, true);
    }

    public static boolean isNotProduction() {
        return !settings.getBoolean(PreferenceKey.IS_PRODUCTION, true);
    }

}
