package com.meltario.freewaysdk.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.d.core.util.Injector;

/**
 * Configuration values the SDK shares with its host app, kept in the SDK's config preferences.
 */
public class SdkConfig implements Injector.Component {

    public enum ConfigKey {
        APP_OPERATOR_MODE
    }

    private final SharedPreferences preferences;

    public SdkConfig(Context context) {
        preferences = context.getSharedPreferences("sdk_config_file", Context.MODE_PRIVATE);
    }

    public boolean hasValue(ConfigKey key) {
        return preferences.contains(key.name());
    }

    public void setValue(ConfigKey key, String value) {
        preferences.edit().putString(key.name(), value).apply();
    }

    @Override
    public void start3() {
    }
}
