/*
 * Keeps the SDK's settings as strings in an in-memory array indexed by key ordinal, loaded from a
 * private SharedPreferences file, with each key's default filling any gap. Reads come from memory.
 * Each set stores the new value in memory and queues it to the file with apply. clearAll wipes the
 * file and reloads, so every entry returns to its default.
 */
package com.meltario.freewaysdk.android.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.d.core.util.Injector;
import com.meltario.freewaysdk.android.CarrierFilter;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.freewaysdk.android.web.ApiUrls;

public class PreferenceStore implements Injector.Component {

  public SharedPreferences sharedPreferences;
  private Context context;
  private PreferenceEntry[] entries;
  /**
   * Cached once because values() builds a new array on each call; its order fixes each key's slot
   * in entries.
   */
  private static final PreferenceKey[] keys = PreferenceKey.values();

  public enum PreferenceKey {
    USER_ID(null),
    GENERATED_USER_ID(null),
    ADD_VIA_HEADER("false"),
    AUTH_TOKEN(null),
    API_SERVER_ENDPOINT(ApiUrls.getTestHost()),
    ENVIRONMENT_MODE("SANDBOX"),
    DEVELOPER_KEY(null),
    CSP_PROXY_ENDPOINT(null),
    API_ENDPOINT_IP(null),
    PREVIOUS_CSP_PROXY_ENDPOINT_IP(null),
    PREVIOUS_CSP_PROXY_PORT(String.valueOf(443)),
    LAST_DNS("0"),
    COLLECT_NON_SPONSORED_STATS("false"),
    OPERATOR_MCC("-1"),
    OPERATOR_MNC("-1"),
    SIM_MCC("-1"),
    SIM_MNC("-1"),
    PREVIOUS_OPERATOR_ROMAING_STATE("false"),
    PREVIOUS_VERIFIER(null),
    ATT_PROXY_IP(null),
    SPONSORED_ID(null),
    PREVIOUS_CSP_DOMAIN(null),
    SANDBOX_PROXY(null),
    PRODUCTION_PROXY(null),
    VERIFIER_TIMER("0"),
    PREVIOUS_ATT_PROXY_DOMAIN(null),
    PREVIOUS_ATT_PROXY_PORT("-1"),
    UNIQUE_DEVICE_ID(null),
    CACHED_NETWORK_AND_OPERATOR_STATE(null),
    PROXY_PROTOCOL(String.valueOf(2)),
    PREVIOUS_OPERATOR_ID("-100"),
    PREVIOUS_OPERATOR_TYPE(OperatorType.NOT_SUPPORTED.name()),
    VERIFIER_ERROR_TIME_INTERVAL(String.valueOf(NetworkTimeouts.getVerifierErrorTimeInterval())),
    PREVIOUS_ELIGIBILITY_LOGIC_VERIFIER_TYPE(CarrierFilter.CarrierType.NONE.ordinal() + ""),
    SAVED_USAGE_STATS("");
    /**
     * Used when the file has no value and by remove; a null default leaves the entry null until it
     * is set.
     */
    String defaultValue;

    PreferenceKey(String defaultValue) {
      this.defaultValue = defaultValue;
    }
  }

  public PreferenceStore(Context context) {
    this.context = context;
    sharedPreferences = this.context.getSharedPreferences(
        "sdk_preferences_file", Context.MODE_PRIVATE);
    // Sized to match keys, so every ordinal has a slot once loadEntries runs.
    this.entries = new PreferenceEntry[keys.length];
    loadEntries();
  }

  public String getString(PreferenceKey key) {
    PreferenceEntry entry = entries[key.ordinal()];
    return entry.getValue();
  }

  public void setString(PreferenceKey key, String value) {
    PreferenceEntry entry = entries[key.ordinal()];
    entry.setValue(value);
  }

  /**
   * Any value other than true (case ignored), including null, reads as false.
   */
  public boolean getBoolean(PreferenceKey key) {
    return Boolean.parseBoolean(entries[key.ordinal()].getValue());
  }

  public void setBoolean(PreferenceKey key, boolean value) {
    PreferenceStore.PreferenceEntry preferenceData = entries[key.ordinal()];
    String preferenceValue = String.valueOf(value);
    preferenceData.setValue(preferenceValue);
  }

  /**
   * Throws NumberFormatException when the value is null or not a number, as with a key whose
   * default is null and that was never set.
   */
  public long getLong(PreferenceKey key) {
    return Long.parseLong(entries[key.ordinal()].getValue());
  }

  /**
   * Example: an unset OPERATOR_MCC reads its default, -1.
   */
  public int getInt(PreferenceKey key) {
    return Integer.parseInt(entries[key.ordinal()].getValue());
  }

  public void setLong(PreferenceKey key, long value) {
    PreferenceStore.PreferenceEntry preferenceData = entries[key.ordinal()];
    String preferenceValue = String.valueOf(value);
    preferenceData.setValue(preferenceValue);
  }

  public void setInt(PreferenceKey key, int value) {
    PreferenceStore.PreferenceEntry preferenceData = entries[key.ordinal()];
    String preferenceValue = String.valueOf(value);
    preferenceData.setValue(preferenceValue);
  }

  /**
   * Puts the key back to its default value.
   */
  public void remove(PreferenceKey key) {
    entries[key.ordinal()].setValue(key.defaultValue);
  }

  /**
   * apply writes asynchronously, so the file may lag behind memory for a moment while reads from
   * entries already see the change.
   */
  private void putString(String key, String value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(key, value);
    editor.apply();
  }

  @Override
  public void start3() {
  }

  protected class PreferenceEntry {

    private String key;
    private String value;

    public PreferenceEntry(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public void setValue(String value) {
      this.value = value;
      putString(key, this.value);
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * commit writes synchronously before the reload, so loadEntries reads the emptied file and gets
   * the defaults.
   */
  public void clearAll() {
    final SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.clear();
    editor.commit();
    loadEntries();
  }

  /**
   * Replaces every entry with a new one; a stored value takes precedence over the default.
   */
  private void loadEntries() {
    for (PreferenceKey key : keys) {
      entries[key.ordinal()] =
          new PreferenceEntry(key.name(), sharedPreferences.getString(key.name(), key.defaultValue)
          );
    }
  }
}
