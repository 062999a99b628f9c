package com.meltario.freeway.android;

import android.content.SharedPreferences;

class PreferenceWriteTask implements Runnable {

    final CampaignPreferenceCache owner;

    final String key;

    final long value;

    /**
     * Allows specifying the key value pair (String, long) that will be used to write to the preferences.
     *
     * @param owner Indicates the cache whose preferences the value is written to.
     * @param key   Indicates which key that is to have the long number set to associate with it.
     * @param value Indicates the value to store for the key.
     */
    PreferenceWriteTask(CampaignPreferenceCache owner, String key, long value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    /**
     * Writes the specified key and value to the preferences.
     */
    @Override
    public void run() {

        // stored in shared preferences
        SharedPreferences.Editor editor = owner.preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
