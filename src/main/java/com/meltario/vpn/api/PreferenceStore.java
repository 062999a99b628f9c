/*
 * Keeps one string setting per PreferenceKey, backed by the "preferenceslib" SharedPreferences
 * file. The constructor loads every key once into an array indexed by ordinal. Reads come from
 * that array. Each write updates the array and then persists through apply, which writes
 * asynchronously. Because reads never go back to the file, edits made to it by other code after
 * construction are not seen.
 */
package com.meltario.vpn.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.d.core.util.Injector;

public class PreferenceStore implements Injector.Component {

    private Context context;

    /**
     * Pairs a storage key with its cached value. It is an inner class so that setValue can reach
     * the enclosing store's prefs and save the new value immediately.
     */
    protected class PreferenceValue {

        private String key;
        private String value;

        public PreferenceValue(String key, String value) {
            this.key = key;
            this.value = value;
        }


        public void setValue(String value) {
            this.value = value;
            saveToPreferences(key, this.value);
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * Each constant's name is its storage key, and its default applies when the key is absent.
     * Boolean settings are stored as the strings "true" and "false".
     */
    public enum PreferenceKey {

        ADD_VIA_HEADER("false"),
        IS_FORCE_SPONSORED("false"),
        IS_CUSTOM_ENDPOINT_SAVED("false"),
        CUSTOM_ENDPOINT(""),
        IS_USING_SQUID("false"),
        ;

        String defaultValue;

        private PreferenceKey(String defaultValue) {
            this.defaultValue = defaultValue;
        }

    }

    private static final PreferenceKey[] keys = PreferenceKey.values();

    public SharedPreferences prefs;
    /**
     * Sized and indexed by ordinal, so a new enum constant gets its own slot without other
     * changes.
     */
    private PreferenceValue[] values = new PreferenceValue[keys.length];


    public PreferenceStore(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("preferenceslib", Context.MODE_PRIVATE);
        for (PreferenceKey key : keys) {
            this.values[key.ordinal()] = new PreferenceValue(
                    key.name(),
                    this.prefs.getString(key.name(), key.defaultValue)
            );
        }
    }

    public String getValue(PreferenceKey key) {
        return values[key.ordinal()].getValue();
    }

    public void setValue(PreferenceKey key, String value) {
        values[key.ordinal()].setValue(value);
    }

    /**
     * Any value other than "true" (case ignored) reads as false, including the empty string.
     */
    public boolean getBoolean(PreferenceKey key) {
        return Boolean.parseBoolean(values[key.ordinal()].getValue());
    }

    private void saveToPreferences(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void start3() {}
}
