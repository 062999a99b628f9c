/*
 * Holds one process-wide wrapper over the private SharedPreferences file usageDataPref, where
 * UsageTracker keeps its usage JSON and pending per-campaign counts. Every write goes through its
 * own editor and commit.
 */
package com.meltario.vpn.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class UsageStore {
	private static UsageStore instance;
	private SharedPreferences prefs;
	private final Context context;
	private final String prefsName = "usageDataPref";
	
	private UsageStore(Context context) {		
		this.context = context;
		this.prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	/**
	 * The Context of the first call is kept; later calls return that instance whatever context
	 * they pass.
	 */
	public static UsageStore getInstance(Context context) {
		synchronized(UsageStore.class) {
			if(instance == null) {
				synchronized(UsageStore.class) {
					instance = new UsageStore(context);
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Absent keys read as null in getString and as 0 in getLong, so callers use hasKey to tell a
	 * stored zero from no entry.
	 */
	public boolean hasKey(String key) {
		return prefs.contains(key);
	}
	
	public String getString(String key) {
		return prefs.getString(key, null);
	}
	
	public void putString(String key, String value) {
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public long getLong(String key) {
		return prefs.getLong(key, 0);
	}
	
	public void putLong(String key, long value){
		Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public void remove(String key) {
		Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public void clear() {
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
