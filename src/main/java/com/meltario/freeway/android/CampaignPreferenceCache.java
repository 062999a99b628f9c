package com.meltario.freeway.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.d.core.util.Injector;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistent store of time stamps by key. An in memory map is used together with shared preferences so that reads
 * do not have to go to the disk.
 */
public class CampaignPreferenceCache implements Injector.Component {

    /**
     * The shared preferences the values are persisted to.
     */
    SharedPreferences preferences;

    /**
     * The backing map of the in memory values.
     */
    private Map<String, Long> campaignValues = new HashMap<String, Long>();

    /**
     * The in memory values, synchronized until replaced on start.
     */
    private Map<String, Long> synchronizedValues = Collections.synchronizedMap(campaignValues);

    /**
     * The context used to open the preferences.
     */
    private Context context;

    /**
     * Creates an instance with the context that is used to open the preferences.
     */
    public CampaignPreferenceCache(Context context) {
        this.context = context;
    }

    /**
     * Determines if a value is stored in memory for the specified key.
     *
     * @param key The key to look up.
     * @return True if a value exists for the key, otherwise false.
     */
    public boolean hasValue(String key) {
        return synchronizedValues.containsKey(key);
    }

    /**
     * Returns the value that corresponds to the key specified.
     *
     * @param key The key to look up.
     * @return The stored value, or zero if no value exists for the key.
     */
    public long getValue(String key) {
        return hasValue(key) ? synchronizedValues.get(key) : 0L;
    }

    /**
     * Sets the value of the key in memory and stores it to the shared preferences.
     *
     * @param key   Indicates which key that is to have the long number set to associate with it.
     * @param value Indicates the value to store for the key.
     */
    public void setValue(String key, long value) {
        synchronizedValues.put(key, value);

        persist(key, value);
    }

    /**
     * Writes the value to the shared preferences on a separate thread so the caller does not wait for the disk.
     *
     * @param key   Indicates which key that is to have the long number set to associate with it.
     * @param value Indicates the value to store for the key.
     */
    private void persist(String key, long value) {
        new Thread(new PreferenceWriteTask(this, key, value), "preference-thread").start();
    }

    /**
     * Opens the shared preferences and loads all stored values into memory.
     */
    @Override
    public void start3() {
        preferences = context.getSharedPreferences("exhaustCampaignPreferences", Context.MODE_PRIVATE);
        synchronizedValues = (Map<String, Long>) preferences.getAll();

        if (synchronizedValues == null) {
            synchronizedValues = new HashMap<String, Long>();
        }
    }
}
