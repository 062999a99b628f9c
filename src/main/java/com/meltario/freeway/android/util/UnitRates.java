package com.meltario.freeway.android.util;

/**
 * Reads the numeric rate and amount strings the server sends (data rate, balance, top-up limits).
 */
public class UnitRates {

    /**
     * True when the text parses as a number; null and empty text are not numeric.
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.trim().length() == 0) {
            return false;
        }
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The value of the text, or 0 when it is missing or not a number.
     */
    public static double parseRate(String value) {
        return isNumeric(value) ? Double.parseDouble(value.trim()) : 0;
    }
}
