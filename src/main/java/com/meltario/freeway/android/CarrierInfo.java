/*
 * Reports the mobile country code and network code pair. When a carrier override is selected, it
 * uses fixed operator strings; otherwise it reads the device's TelephonyManager. The override is a
 * static Carrier field shared by both lookups and changed only through setCarrier, so one call
 * changes every later lookup in the process. Both lookups split the operator string the same way
 * and fall back to "-1" for each half when the string is empty or too short.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CarrierInfo {

    private static boolean useOverride = true;
    private static String attOperator = "310170";
    private static String tmobileOperator = "31026";
    private static String orangeOperator = "2081";
    /**
     * Starts as NONE, so lookups read the real device values until setCarrier picks an operator.
     */
    private static Carrier carrier = Carrier.NONE;

    private static final SimpleDateFormat dateFormat;
    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private static String scrambleKey = "{0xBDA46C5E}";
    private static byte[] scrambleBytes = scrambleKey.getBytes();


    /**
     * Uses the registered network operator. Example: with carrier ATT, "310170" splits into
     * {"310", "170"}; with ORANGE, "2081" gives {"208", "1"}.
     */
    public static String[] getMccMnc(Context context) {
        String mcc = "-1";
        String mnc = "-1";
        String mccmnc = null;
        switch (carrier) {
            case ATT:
                mccmnc = attOperator;
                break;
            case TMOBILE:
                mccmnc = tmobileOperator;
                break;
            case ORANGE:
                mccmnc = orangeOperator;
                break;
            default:
                // Only NONE reaches this branch, since every other enum value has its own case.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                mccmnc = tm.getNetworkOperator();
                break;
        }
        if (!TextUtils.isEmpty(mccmnc)) {
            try {
                // The first three characters form the country code and the rest the network code.
                // A string shorter than three characters throws StringIndexOutOfBoundsException,
                // and both halves reset to "-1".
                mcc = mccmnc.substring(0,3);
                mnc = mccmnc.substring(3);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mcc = "-1";
                mnc = "-1";
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                mcc = "-1";
                mnc = "-1";
            }
        }
        return new String[] {mcc,mnc};
    }

    /**
     * Same split and fallbacks as getMccMnc, but without an override it reads the SIM operator
     * rather than the current network operator.
     */
    public static String[] getSimMccMnc(Context context) {
        String mcc = "-1";
        String mnc = "-1";
        String mccmnc = null;
        switch (carrier) {
            case ATT:
                mccmnc = attOperator;
                break;
            case TMOBILE:
                mccmnc = tmobileOperator;
                break;
            case ORANGE:
                mccmnc = orangeOperator;
                break;
            default:
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                mccmnc = tm.getSimOperator();
                break;
        }
        if (!TextUtils.isEmpty(mccmnc)) {
            try {
                mcc = mccmnc.substring(0,3);
                mnc = mccmnc.substring(3);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                mcc = "-1";
                mnc = "-1";
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                mcc = "-1";
                mnc = "-1";
            }
        }
        return new String[] {mcc,mnc};
    }

    public static void setCarrier(Carrier newCarrier) {
        carrier = newCarrier;
    }

    public static Carrier getCarrier() {
        return carrier;
    }

    public enum Carrier {
        NONE,
        ATT,
        ORANGE,
        TMOBILE;
    }
}
