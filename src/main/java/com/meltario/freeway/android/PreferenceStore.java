/*
 * Keeps every PreferenceKey value in memory and persists each one to a private SharedPreferences
 * file as the value followed by a separator and a checksum. The checksum digests a random
 * per-install handler code, a fixed salt and the value. start3 must therefore run first: it opens
 * the file, loads or creates the handler code, then loads every other key, falling back to the
 * key's default when a checksum does not verify. After that, the typed getters read the in-memory
 * Setting array, and the putters update that array and write through to storage. A separate set of
 * String-keyed methods reads and writes arbitrary keys directly.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freewaysdk.android.OperatorType;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

public class PreferenceStore implements Injector.Component {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "PreferenceHelper");
    /**
     * Its order defines the indices into settings, which is why every lookup uses key.ordinal().
     */
    private static final PreferenceKey[] KEYS = PreferenceKey.values();
    /**
     * Null until start3 opens the "preferences" file, so any read or write before then throws
     * NullPointerException.
     */
    public SharedPreferences preferences;
    private Context context;
    /**
     * getKeySalt joins the four salt parts in a fixed order. Changing any part, or that order,
     * makes every stored checksum fail, so all checksummed values reset to their defaults on the
     * next start3.
     */
    private String keySaltA = "adgr@#$D";
    private String keySaltB = "fhgj%$#sd";
    private String keySaltC = "trih&%$dfg";
    private String keySaltD = "fgjkl&%#$fghj";
    /**
     * Passed to String.split as a regular expression. A value that itself contains this text
     * splits into extra pieces, fails verification and falls back to the default.
     */
    private String separator = ":;/-4ad@&:";
    /**
     * One Setting per key, filled in start3; every entry is null before then, so the typed
     * accessors throw until it runs.
     */
    private Setting[] settings = new Setting[KEYS.length];

    public PreferenceStore(Context context) {
        this.context = context;
    }

    /**
     * Example: "5" becomes "5" + separator + checksum. If no checksum can be computed, the bare
     * value is returned, and later reads treat it as unverified.
     */
    private String appendChecksum(String value) {
        String checksum = computeChecksum(value);
        return !TextUtils.isEmpty(checksum) ? value + separator + checksum : value;
    }

    public String getString(PreferenceKey key) {
        return getString(key, false);
    }

    public String getString(PreferenceKey key, boolean includeChecksum) {
        // Returns the value cached by start3 or set by the last put; storage is not read.
        return settings[key.ordinal()].getValue();
    }

    public void putString(PreferenceKey key, String value) {
        putString(key, value, false);
    }

    public void putString(PreferenceKey key, String value, boolean writeSync) {
        // Memory updates at once. The stored copy gets a checksum only when writeSync is true and
        // is written with apply in both cases (see Setting.setValue).
        settings[key.ordinal()].setValue(value, writeSync);
    }

    public boolean getBoolean(PreferenceKey key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(PreferenceKey key, boolean includeChecksum) {
        // Boolean.parseBoolean yields false for null and for any text other than "true", ignoring
        // case.
        return Boolean.parseBoolean(settings[key.ordinal()].getValue());
    }

    public void putBoolean(PreferenceKey key, boolean value, boolean writeSync) {
        String val = String.valueOf(value);
        settings[key.ordinal()].setValue(val, writeSync);
    }

    public long getLong(PreferenceKey key) {
        return getLong(key, false);
    }

    public long getLong(PreferenceKey key, boolean includeChecksum) {
        // Long.parseLong throws NumberFormatException when the cached value is null or not
        // numeric, as it is for a key whose default is null and that was never set.
        return Long.parseLong(settings[key.ordinal()].getValue());
    }

    public void putLong(PreferenceKey key, long value, boolean writeSync) {
        String strValue = String.valueOf(value);
        settings[key.ordinal()].setValue(strValue, writeSync);
    }


    public int getInt(PreferenceKey key) {
        return getInt(key, false);
    }

    public int getInt(PreferenceKey key, boolean includeChecksum) {
        // Parses by the same rule as getLong: a null or non-numeric value throws.
        return Integer.parseInt(settings[key.ordinal()].getValue());
    }

    public void putInt(PreferenceKey key, int value, boolean writeSync) {
        String strValue = String.valueOf(value);
        settings[key.ordinal()].setValue(strValue, writeSync);
    }

    public double getDouble(PreferenceKey key, boolean includeChecksum) {
        return Double.parseDouble(settings[key.ordinal()].getValue());
    }

    public void putDouble(PreferenceKey key, double value, boolean writeSync) {
        String strValue = String.valueOf(value);
        settings[key.ordinal()].setValue(strValue, writeSync);
    }


    public String getString(String key, String defaultValue, boolean includeChecksum) {
        // With includeChecksum set, the stored value must carry a valid checksum (see
        // getStoredValue). Without it, the raw stored string is returned, including any separator
        // and checksum.
        return includeChecksum ? getStoredValue(key, defaultValue) : preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value, boolean writeSync) {
        // A checksum is added only for a non-empty value with writeSync set. The entry is then
        // written with commit, which blocks until it is on disk.
        if (!TextUtils.isEmpty(value) && writeSync) {
            String checksum = computeChecksum(String.valueOf(value));
            if (!TextUtils.isEmpty(checksum)) {
                value = value + separator + checksum;
            }
        }
        writeSync(key, value);
    }

    public int getInt(String key, String defaultValue, boolean includeChecksum) {
        // The default is also passed through Integer.parseInt, so defaultValue must be numeric
        // text whenever the key is missing or fails verification.
        return includeChecksum ? Integer.parseInt(getStoredValue(key, defaultValue)) : Integer.parseInt(preferences.getString(key, defaultValue));
    }

    public void putInt(String key, int value, boolean writeSync) {
        String valueString = String.valueOf(value);
        if (writeSync) {
            String checksum = computeChecksum(String.valueOf(value));
            if (!TextUtils.isEmpty(checksum)) {
                valueString = value + separator + checksum;
            }
        }
        writeSync(key, valueString);
    }

    // A stored value without a valid checksum is replaced by the default value.
    private String getStoredValue(String key, String defaultValue) {
        boolean shouldOverwrite = true;
        String value = defaultValue;
        String storedValue = preferences.getString(key, defaultValue);
        if (!TextUtils.isEmpty(storedValue) && storedValue.contains(separator)) {
            String[] values = storedValue.split(separator);
            if (values.length > 1 && TextUtils.equals(values[1], computeChecksum(values[0]))) {
                shouldOverwrite = false;
                value = values[0];
                if (value != null && value.equalsIgnoreCase(("null"))) {
                    value = null;
                }
            }
        }
        // Rewrites the key with a checksum whenever the key was absent or verification failed, so
        // the next read verifies. Example: with a null default, appendChecksum(null) stores "null"
        // + separator + checksum, and the "null" check above turns that back into null.
        if (shouldOverwrite) {
            writeAsync(key, appendChecksum(value));
        }
        return value;
    }

    /**
     * Called from start3 only for values that contain the separator. A mismatched or missing
     * checksum replaces the value with the key's default and rewrites it, so values changed
     * outside this class do not reach the settings array.
     */
    private String readAndMigrate(PreferenceKey preferenceKey, String storedValue) {
        boolean shouldOverwrite = false;
        String[] values = storedValue.split(separator);
        if (values.length > 1 && TextUtils.equals(values[1], computeChecksum(values[0]))) {
            storedValue = values[0];
            if (storedValue != null && storedValue.equalsIgnoreCase("null")) {
                storedValue = null;
            }
        } else {
            shouldOverwrite = true;
        }

        if (shouldOverwrite) {
            storedValue = preferenceKey.defaultValue;
            writeAsync(preferenceKey.name(), appendChecksum(storedValue));
        }
        return storedValue;
    }

    // Checksum over the per-install handler code, the salt and the value.
    private String computeChecksum(String value) {
        String result = null;
        try {
            // Reads the handler code from settings, so this throws until initHandlerCode has
            // filled that slot. A new handler code invalidates every checksum made with the
            // previous one.
            result = com.d.a.a.AppUtils.sha256Base64(settings[PreferenceKey.APP_HANDLER_CODE.ordinal()].getValue() + getKeySalt() + value);
            if (result != null) {
                result = result.trim();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getKeySalt() {
        return keySaltB + keySaltD + keySaltA + keySaltC;
    }

    /**
     * apply() updates the in-memory SharedPreferences at once and writes to disk in the
     * background.
     */
    private void writeAsync(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * commit() writes on the calling thread; its success flag is ignored here.
     */
    private void writeSync(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The constant name is the SharedPreferences key, so renaming a constant leaves its stored
     * value unread. Each default is used whenever no verified stored value exists.
     */
    public enum PreferenceKey {

        // NOTE: Please add only preference in this enum that need to be verified with checksum.
        PHONE_NUMBER(null),
        COUNTRY_CODE(null),
        COUNTRY_NAME(null),
        COUNTRY_ISO(null),
        ALREADY_HAS_ACTIVATION_CODE(String.valueOf(false)),
        OPERATOR_ID_FOR_DENOMINATION(null),
        COMPLETED_PIN_BASED_TOPUP_IDS(null),
        TOPUP_STATUS_STRING(null),
        APP_USER_ID(null),
        OPERATOR_INFO(null),
        WAS_PREVIOUSLY_SPONSORED_ON_WWAN(String.valueOf(false)),
        IS_ELIGIBILE(String.valueOf(false)),
        APP_CUSTOMER_ID(null),
        APP_ADD_VIA_HEADER(String.valueOf(false)),
        CONTENT_UPDATE_FREQUENCY(String.valueOf(1800L)),
        IS_PRODUCTION(String.valueOf(true)),
        ELIGIBILITY_LOGIC_TYPE_ARRAY(null),
        IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE(String.valueOf(false)),
        IS_COUNTRY_SUPPORTED(String.valueOf(false)),
        IS_SPONSORED_DATAPASS_REWARD_ACTIVE(String.valueOf(false)),
        EXTERNAL_REWARD_IDS(null),
        EARNED_COUNTER_BALANCE_IN_BYTES(String.valueOf(0)),
        EARNED_BYTES_UPLOAD_IN_PROCCESS(String.valueOf(0)),
        BALANCE(String.valueOf(0)),
        MAX_REWARD_COUNT(String.valueOf(-1)),
        DATA_RATE(String.valueOf(0)),
        OPERATOR_DATA_RATES(null),
        IS_PER_APP_META_DATA(String.valueOf(true)),
        PENDING_BRANCH_CREDIT_TO_REDEEM(String.valueOf(0)),
        MIN_TOPUP(String.valueOf(0)),
        SHOULD_CONSIDER_OPERATOR_ID(String.valueOf(true)),
        ENABLE_BUILD_EXPIRY(String.valueOf(false)),
        ENABLE_LOCATION_SETTINGS(String.valueOf(false)),
        ENABLE_IN_APP_SETTINGS(String.valueOf(false)),
        IS_TRIAL_USER(String.valueOf(false)),
        NOTIFY_ON_WIFI(String.valueOf(true)),
        SHOW_INTRO(String.valueOf(true)),
        LAST_CATALOG_UPDATE_TIME(null),
        IS_FIRST_RUN(String.valueOf(true)),
        APP_AUTH_TOKEN(null),
        IS_APP_FORCE_ELIGIBLE(String.valueOf(false)),
        IS_FORCE_TUNNEL_WITH_SQUID(String.valueOf(false)),
        IS_FRAGMENT_TABLET_INTRO(String.valueOf(true)),
        ENABLE_LOCATION_CATALOG(String.valueOf(false)),
        IS_KEEP_ME_LOGIN_CHECKED(String.valueOf(false)),
        IS_SIGNUP_PROCESS_DONE(String.valueOf(false)),
        IS_COMMING_FROM_SIGNIN(String.valueOf(false)),
        IS_DONT_SHOW_NON_SPONSORED_MESSAGE(String.valueOf(false)),
        SETTING_AREA_UNLOCKED(String.valueOf(false)),
        DRAWER_AREA_UNLOCKED(String.valueOf(false)),
        IS_USER_ALLOWED_FOR_ROAMING(String.valueOf(false)),
        LAST_MILLIS_WHEN_USER_CLICKED(String.valueOf(0)),
        IS_APP_IS_KILLED(String.valueOf(false)),
        RECENT_OPERATOR_ID(String.valueOf(-1)),
        OPERATOR_ID_TO_CONTROL_CATALOG(String.valueOf(-1)),
        OPERATOR_TYPE(OperatorType.NOT_SUPPORTED.name()),
        OPERATOR_ID_FOR_FORCE_ELIGIBLE("3006"),
        IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE(String.valueOf(true)),
        OPERATOR_INFO_FOR_ELIGIBLE_OPERATOR(null),
        ATLEAST_ONCE_DETECTED_WWAN(String.valueOf(false)),
        ATT_OPERATOR_CODE("-1"),
        VERIZON_OPERATOR_CODE("-1"),
        USE_ATT(String.valueOf(true)),
        USE_VERIZON(String.valueOf(true)),

        DEV_KEY(null),
        SDK_END_POINT(null),
        FREEWAY_CONNECTOR_DEV_KEY(null),
        FREEWAY_CONNECTOR_END_POINT(null),
        DEVICE_WIDE_VPN(String.valueOf(false)),
        BLOCK_NON_SPONSORED_DATA(String.valueOf(false)),
        TRACK_NON_SPONSORED_USAGES(String.valueOf(false)),

        USE_HTTPS(String.valueOf(true)),
        DEVICE_VERSION(null),
        FREEWAY_API_ENDPOINT(null),
        IS_SANDBOX_KEY(String.valueOf(false)),
        SANDBOX_KEY(null),
        SIMULATE_NETWORK(String.valueOf(false)),
        SIMULATE_NETWORK_NAME(String.valueOf(0)),
        AUTO_CONNECT_VPN(String.valueOf(true)),
        CURRENT_SERVER_TIME(String.valueOf(0)),
        MESSAGE_ID_FOR_BRANCH_URL(null),
        BRANCH_URLS(null),
        BRANCH_REDEEMED_CREDIT_HISTORY(null),
        BRANCH_REGISTER_EVENT_SENT(String.valueOf(false)),
        CONFIG_PARAMS(null),
        MESSAGE_ID_FOR_SHORTENED_URL(null),
        SHORTENED_URLS(null),

        IS_RESET_DONE(String.valueOf(false)),
        CURRENCY(null),
        TOPUP_PIN_CODE(null),
        PIN_BASED_TOPUP_INSTRUCTION(null),
        ENABLE_DATA_LIMIT_NOTIFICATIONS(String.valueOf(false)),
        DATA_LIMIT_SELECTION(String.valueOf(0)),
        DATA_NOTIFICATION_HANDLED_CAMPAIGN_IDS_JSON(null),
        USED_APP_PACKEGE_LIST(null),
        SHOW_NOTIFICATION_FOR_NEW_OFFER(String.valueOf(true)),
        PENDING_TOPUP_AMOUNT(String.valueOf(0)),
        PENDING_TOPUP_ID(String.valueOf(0)),
        PENDING_TOPUP_ID_FOR_EVENT(String.valueOf(0)),
        PENDING_TOPUP_DATA_AMOUNT(null),
        LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION(String.valueOf(0)),
        SHOW_TURN_ACTIVE_OFFER_MSG(String.valueOf(true)),
        MAX_TOPUP(String.valueOf(0)),
        APPLICATION_LAUNCH_COUNT(String.valueOf(0)),
        APP_LAUNCH_TIME(String.valueOf(0)),
        RATE_REVIEW_ALREADY_SHOWN(String.valueOf(false)),
        RATE_REVIEW_LAST_SHOWN_TIME(String.valueOf(0)),
        RATE_REVIEW_DO_NOT_SHOW_AGAIN(String.valueOf(false)),
        LAST_TIME_REMOVE_EXHAUST_TIME_FROM_CACHE(String.valueOf(0)),
        PENDING_TOPUP_LIST(""),
        PENDING_REWARD_LIST(""),
        SHOULD_NON_SPONSORED_STATS_COLLECT(String.valueOf(false)),
        NEW_OFFER_DATA_JSON(""),
        CURRENT_OFFER_DATA_JSON(""),
        USED_CONTENT_ID_LIST(""),
        LAST_NOTIFICATION_SHOWN_TIME(String.valueOf(0)),
        TIME_BASED_NOTIFICATION_IDS(null),
        DATA_BASED_NOTIFICATION_IDS(null),
        EXPIRED_SOON_CAMPAIGN_IDS(null),
        LAST_CLEAR_CACHE_TIME(String.valueOf(0)),
        APP_VERSION(null),
        IS_FORCE_UPGRADE_AVAILABLE(String.valueOf(false)),
        IS_NEEDED_TO_WRITE_CATALOG_RESPONSE(String.valueOf(false)),
        IS_CAMPIGN_AVAILABLE_FOR_OPERATOR(String.valueOf(false)),
        IS_CAMPIGN_AVAILABLE_AFTER_NOT_CONSIDER_OPERATOR(String.valueOf(false)),
        SILENT_LOGOUT_ERROR_CODE("-1"),
        TIMER_BASED_EVENTS(null),
        MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON(null),
        WIFI_BASED_EVENTS(null),
        ACCUMULATE_EVENTS(null),
        IMMEDIATE_EVENTS(null),
        ALL_TYPE_REWARDS(null),
        NEED_TO_SET_REWARD(String.valueOf(true)),
        FREEWAY_INSTALLED_REFFEREL(null),
        MESSAGE_FOR_NEW_REGISTERED_USER_BONUS(null),
        IS_FIRST_TIME_ON_HOME_SCREEN(String.valueOf(true)),
        NEED_TO_SEND_FIRST_TUTORIAL_PAGE_EVENT(String.valueOf(true)),
        IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE(String.valueOf(false)),
        IS_NEEDED_TO_SHOW_DEVICE_RESTART_MESSAGE(String.valueOf(true)),
        IS_DEVICE_LOCALE_ACTIVE(String.valueOf(true)),
        WAS_REWARD_ONLY_ENABLED(String.valueOf(false)),
        /**
         * Evaluated once, when the enum class is initialised, so the default is the locale at that
         * moment.
         */
        CURRENT_ACTIVE_LOCALE(Locale.getDefault().getLanguage()),
        CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT(AppUtils.getLocaleHyphenated()),

        APPS_INSTALLATION_TIME(null),
        PER_APP_DATA_ENABLE_STATUS(null),
        USER_PROFILE(null),

        KEEP_BRANCH_HISTORY_TIME(String.valueOf(0)),
        CHECK_BRANCH_CREDIT_TIME(String.valueOf(0)),
        CLIENT_ANCHOR_TIME(String.valueOf(0)),
        SERVER_ANCHOR_TIME(String.valueOf(0)),

        SHOW_ALL_REWARDS("true"),
        SHOW_USAGE_METER("false"),


        CONSUMABLE_PRODUCT_IDS(null),
        CAMPAIGN_SPONSORED_USAGE(null),
        SPONSORED_STATS(null),
        NON_SPONSORED_STATS(null),
        VERIFIED_COMPLETED_SUBSCRIPTION_IDS(null),
        FREEWAY_PROD_CONNECTOR_DEV_KEY(null),
        FREEWAY_PROD_CONNECTOR_END_POINT(null),
        ENABLE_DEBUG_LOGS("false"),
        IS_TEST_USER("false"),
        IS_SUBSCRIPTION_SUPPORTED("false"),
        ATLEAST_ONCE_SENT_EVENT_NAME(null),
        OLD_APP_VERSION(null),
        IS_ROAMING_ENABLED(String.valueOf(false)),
        LOCATION_PREFERENCE("current"),
        CUSTOM_LOCATION_DETAIL(null),
        WEB_SESSION_USAGE_JSON(null),
        SPONSORED_APP_DOWNLOADED_INFO(null),
        CSP_PROXY_ENDPOINT_INFO(null),
        /**
         * Its slot holds the per-install code that every checksum depends on. start3 loads it
         * through initHandlerCode and skips it in the main loop.
         */
        APP_HANDLER_CODE("");


        String defaultValue;

        PreferenceKey(String value) {
            this.defaultValue = value;
        }
    }


    /**
     * Must run before any getter or setter. It opens storage, then initHandlerCode fills the
     * handler-code slot that computeChecksum needs, then every other key is loaded in enum order.
     */
    @Override
    public void start3() {

        preferences = this.context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean isReset = initHandlerCode();

        // Loop through all the saved preference keys
        for (PreferenceKey key : KEYS) {

            if (key == PreferenceKey.APP_HANDLER_CODE) {
                continue;
            }
            String storedValue = preferences.getString(key.name(), key.defaultValue);
            String updatedValue = key.defaultValue;

            // A checksummed value is verified, falling back to the default on failure, and it
            // clears isReset for all later keys. A value without the separator is kept only while
            // isReset is still true, which means the handler code was just generated and no
            // earlier key carried a checksum; otherwise the default replaces it. Either way the
            // result is rewritten with a checksum. Example: with a freshly generated code and
            // plain "123" stored for PHONE_NUMBER, "123" is kept; with an existing code it becomes
            // null.
            if (hasChecksum(storedValue)) {
                updatedValue = readAndMigrate(key, storedValue);
                settings[key.ordinal()] = new Setting(key.name(), updatedValue);
                isReset = false;
            } else {
                updatedValue = isReset ? storedValue : updatedValue;
                settings[key.ordinal()] = new Setting(key.name(), updatedValue);
                settings[key.ordinal()].setValue(updatedValue, true);
            }
        }
    }

    /**
     * Returns true only when no handler code was stored. In that case a random long is generated
     * and committed through saveValue without a checksum, and later starts read it back as is.
     */
    private boolean initHandlerCode() {
        boolean isReset = false;
        String storedValue = preferences.getString(PreferenceKey.APP_HANDLER_CODE.name(), PreferenceKey.APP_HANDLER_CODE.defaultValue);
        // For first time we need to generate the code.
        if (TextUtils.isEmpty(storedValue)) {
            isReset = true;
            String handlerCode = String.valueOf(new SecureRandom().nextLong());
            settings[PreferenceKey.APP_HANDLER_CODE.ordinal()] = new Setting(PreferenceKey.APP_HANDLER_CODE.name(), handlerCode);
            settings[PreferenceKey.APP_HANDLER_CODE.ordinal()].saveValue(handlerCode, false);
        } else {
            settings[PreferenceKey.APP_HANDLER_CODE.ordinal()] = new Setting(PreferenceKey.APP_HANDLER_CODE.name(), storedValue);
        }
        return isReset;

    }

    /**
     * Checks only for the separator; whether the checksum matches is decided by readAndMigrate.
     */
    private boolean hasChecksum(String storedValue) {
        boolean isChecksum = false;
        if (!TextUtils.isEmpty(storedValue) && storedValue.contains(separator)) {
            isChecksum = true;
        }
        return isChecksum;
    }

    /**
     * Holds one key's in-memory value. Both writers update memory first, then persist, appending a
     * checksum when their flag is true.
     */
    protected class Setting {
        private String key;
        private String value;


        public Setting(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Persists with apply even when writeSync is true; here the flag only controls whether a
         * checksum is appended.
         */
        public void setValue(String value, boolean writeSync) {
            this.value = value;
            String val = this.value;
            if (writeSync) {
                val = appendChecksum(val);
            }
            writeAsync(key, val);
        }

        /**
         * Same as setValue, but persists with commit, blocking until the value is written.
         */
        public void saveValue(String value, boolean writeSync) {
            this.value = value;
            String val = this.value;
            if (writeSync) {
                val = appendChecksum(val);
            }
            writeSync(key, val);
        }

        public String getValue() {
            return this.value;
        }
    }

}
