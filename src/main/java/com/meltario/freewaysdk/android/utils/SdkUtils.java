/*
 * Static helpers shared across the SDK. They cover the hex-and-XOR message conversion used by
 * Logger, MCC/MNC lookup from the network or SIM operator with a carrier override, mapping of
 * status codes to ErrorCode, and choice of the verifier interval from stored preferences. Other
 * helpers handle XOR, Base64 and hex conversion, random numbers, and cached device identifiers.
 * Static state is set at class load or through setters and is shared by all callers in the
 * process: debug flag, carrier override, GMT date formatter, cached Android ID and key bytes.
 */
package com.meltario.freewaysdk.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.d.a.a.LogTags;
import com.d.core.net.ResultListener;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class SdkUtils {
    /**
     * NONE means the operator code comes from TelephonyManager; any other value substitutes the
     * fixed code stored below.
     */
    public enum CarrierType {
        NONE, ATT, ORANGE, TMOBILE
    }

    private static boolean debugMode;
    private static boolean testMode;

    private static String attOperatorCode = "";
    /**
     * The lookup methods split these codes after the third character, so "31026" yields mcc "310"
     * and mnc "26".
     */
    private static String tmobileOperatorCode = "31026";
    private static String orangeOperatorCode = "2081";

    private static String tag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
            SdkUtils.class.getSimpleName());
    /**
     * Carrier whose operator code replaces the one reported by the device.
     */
    private static CarrierType carrier = CarrierType.NONE;

    static {
        debugMode = false;
        testMode = false;
    }

    /**
     * Formatter for this SDK.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    static {
        // Pins the shared formatter to GMT so getCurrentTime gives the same clock reading
        // regardless of the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Cached Android ID of the device.
     */
    private static String androidId;

    private static String keyString = "";
    /**
     * Bytes of keyString, taken with the platform default charset at class load; decryptHexString
     * indexes them by position modulo keyString's length.
     */
    private static byte[] keyBytes = keyString.getBytes();

    /**
     * Appends "<index:value/>", so index "a" and value "1" give "<a:1/>".
     */
    public static void appendXmlElement(StringBuilder sb, String index, String value) {
        sb.append("<").append(index).append(":").append(value).append("/>");
    }

    /**
     * Formats the current instant with the shared GMT formatter and the pattern yyyy-MM-dd
     * HH:mm:ss.
     */
    public static String getCurrentTime() {
        return dateFormat.format(new Date());
    }

    public static int getMagicNegative() {
        return -459547962;
    }

    public static int getMagicPositive() {
        return 1590894678;
    }

    /**
     * Converts the hex text to bytes two digits at a time, XORs byte i with key byte i modulo the
     * key length, and builds a String with the default charset. Null or empty input returns an
     * empty string without touching the key.
     */
    public static String decryptHexString(String str) {
        String decryptedString = "";
        if (!TextUtils.isEmpty(str)) {
            byte[] bytes = hexToBytes(str);
            int keyBytesLength = keyString.length();
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= keyBytes[i % keyBytesLength];
            }
            decryptedString = new String(bytes);
        }
        return decryptedString;
    }

    /*
     * @param context App context
     * @return Array containing mcc-mnc
     */
    public static String[] getNetworkMccMnc(Context context) {
            String networkOperator;
        // A carrier override returns its fixed code without touching TelephonyManager; only NONE
        // queries the network operator reported by the device.
        switch (carrier) {
            case ATT:
                networkOperator = attOperatorCode;
                break;
            case TMOBILE:
                networkOperator = tmobileOperatorCode;
                break;
            case ORANGE:
                networkOperator = orangeOperatorCode;
                break;
            default:
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperator = manager.getNetworkOperator();
        }
        String mcc = "", mnc = "";
        // An empty operator leaves both parts empty. A code shorter than three characters throws
        // inside substring, which is caught, so the result is ["", ""].
        if (!TextUtils.isEmpty(networkOperator)) {
            try {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            } catch (StringIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return new String[] { mcc, mnc };
    }

    /*
     * @param context App context
     * @return Array containing mcc-mnc
     */
    public static String[] getSimMccMnc(Context context) {
        String simOperator;
        // Same override and split as getNetworkMccMnc, but reads the SIM operator instead of the
        // network operator.
        switch (carrier) {
            case ATT:
                simOperator = attOperatorCode;
                break;
            case TMOBILE:
                simOperator = tmobileOperatorCode;
                break;
            case ORANGE:
                simOperator = orangeOperatorCode;
                break;
            default:
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                simOperator = manager.getSimOperator();
        }
        String mcc = "", mnc = "";

        if (!TextUtils.isEmpty(simOperator)) {
            try {
                mcc = simOperator.substring(0, 3);
                mnc = simOperator.substring(3);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            } catch (StringIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return new String[] { mcc, mnc };
    }

    /**
     * Each pair of characters becomes one byte, so "4f" gives (4 << 4) + 15 = 79. The method
     * expects an even number of hex digits.
     */
    private static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    public static String formatDuration(long millis) {
        // Breaks millis into clock fields: 3,723,456 ms gives 1 hour, 2 minutes, 3 seconds and 456
        // ms; hours wrap at 24.
        long seconds = ((millis / 1000) % 60);
        long minutes = ((millis / (1000*60)) % 60);
        long hours = ((millis / (1000*60*60)) % 24);

        return String.format(Locale.ENGLISH, "", hours, minutes, seconds, millis % 1000);
    }

    /**
     * Random (version 4) UUID in its canonical 36-character text form.
     */
    public static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();
        return randomUUIDString;
    }

    /**
     * The HTTP status takes priority: 400 and 401 map directly, and only other statuses look at
     * the transport error. For example, status 500 with TIMEOUT gives SERVER_UNAVAILABLE, and a
     * null error gives UNKNOWN.
     */
    public static ErrorCode mapErrorCode(int statusCode, ResultListener.Error error) {
        switch (statusCode) {
            case 400:
                return ErrorCode.UNKNOWN;

            case 401:
                return ErrorCode.DEVKEY_INVALID;

            default:
                if (error != null) {
                    switch (error)
                    {
                        case NO_NETWORK:
                            return ErrorCode.DEVICE_OFFLINE;

                        case RETRY_LIMIT_REACHED:
                        case TIMEOUT:
                            return ErrorCode.SERVER_UNAVAILABLE;

                        default:
                            return ErrorCode.UNKNOWN;
                    }
                }
                return ErrorCode.UNKNOWN;
        }
    }

    public static void showToast(Context c, String message, int duration, boolean force) {
        // Shows the toast only when debugMode is on or force is true, and only for a non-null
        // context and a non-empty message.
        if ((debugMode || force) && c!= null && !TextUtils.isEmpty(message)) {
            Toast.makeText(c, message, duration).show();
        }
    }

    /**
     * Process-wide; affects every later call to getNetworkMccMnc and getSimMccMnc.
     */
    public static void setCarrier(CarrierType carrier) {
        SdkUtils.carrier = carrier;
    }

    public static CarrierType getCarrier() {
        return SdkUtils.carrier;
    }

    public static boolean isCarrierSet() {
        return getCarrier() != CarrierType.NONE;
    }

    /**
     * Returns the stored error interval only when it is below the verifier timer; a stored timer
     * of zero or less is replaced by the default timer. Otherwise, or with null prefs, it returns
     * the default error interval. For example, error 30 with timer 60 gives 30, while error 90
     * with timer 60 gives the default.
     */
    public static int getVerifierInterval(PreferenceStore prefs) {
        int interval = NetworkTimeouts.getDefaultErrorInterval();

        if (prefs != null) {
            int errorInt = prefs.getInt(PreferenceStore.PreferenceKey.VERIFIER_ERROR_TIME_INTERVAL);
            int verifieroldInterval = prefs.getInt(PreferenceStore.PreferenceKey.VERIFIER_TIMER);
            int t = verifieroldInterval;
            if (verifieroldInterval <= 0) {
                t = NetworkTimeouts.getDefaultVerifierTimer();
            }
            interval = errorInt >= t ? NetworkTimeouts.getDefaultErrorInterval() : errorInt;
        }

        return interval;
    }

    /**
     * Base64-decodes without line wrapping and XORs the bytes with the key. Returns null when the
     * result is empty, as with empty input.
     */
    public static String decodeXorBase64(String encodedIp, String key) {
        byte[] ipBytes = Base64.decode(encodedIp, Base64.NO_WRAP);
        // xor
        byte[] decodedIpBytes = xorBytes(ipBytes, key);

        String decodedIp = decodedIpBytes != null && decodedIpBytes.length > 0 ?
                new String(decodedIpBytes) : null;

        return decodedIp;
    }

    /**
     * Cycles the key, so data byte i is XORed with key byte i modulo the key length; a 3-byte key
     * repeats every 3 bytes. Key bytes use the default charset, and the output has the same length
     * as the input.
     */
    public static byte[] xorBytes(byte[] randomBytes, String key) {
        byte[] decodedBytes = new byte[randomBytes.length];
        byte[] keyBytes = key.getBytes();

        for (int i = 0; i < randomBytes.length; i++) {
            decodedBytes[i] = (byte) (randomBytes[i] ^ keyBytes[i % keyBytes.length]);
        }

        return decodedBytes;
    }

    /**
     * Lowercase output, two digits per byte, high nibble first, so byte -1 (0xFF) gives "ff".
     * Masking with 0xF0 keeps sign-extension bits out of the shifted value.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            char hexChar = hexDigit((bytes[i] & 0xF0) >> 4);
            hexString.append(hexChar);
            hexChar = hexDigit((bytes[i] & 0xF) % 16);
            hexString.append(hexChar);
        }
        return hexString.toString();
    }

    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'a'-'f', so 12 gives 'c'.
     */
    private static char hexDigit(int i) {
        return (char)((i < 10) ? i + '0' : i - 10 + 'a');
    }

    /**
     * Returns a value in [0, range); range must be positive, or Random.nextInt throws
     * IllegalArgumentException.
     */
    public static int nextRandom(int range) {
        Random random = new Random();
        int i = random.nextInt(range);
        if (i < 0 || i >= range) {
            i = 0;
        }

        return i;
    }

    /**
     * Returns 0 when the context or its ApplicationInfo is null.
     */
    public static int getAppUid(Context context) {
        int uid = 0;

        if (context != null) {
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null) {
                uid = info.uid;
            }
        }

        return uid;
    }

    /**
     * Caches the first non-empty answer for the process. A null context or an empty answer leaves
     * the cache empty, so the next call queries again.
     */
    public static String getAndroidId(Context context) {
        if (TextUtils.isEmpty(androidId)) {
            androidId = context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }
}
