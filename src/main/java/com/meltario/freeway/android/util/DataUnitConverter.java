package com.meltario.freeway.android.util;

import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Converts byte counts to labeled sizes in binary units, where each step is a factor of 1024.
 */
public class DataUnitConverter {

    public enum DataUnit {
        BYTE, KILO_BYTE, MEGA_BYTE, GIGA_BYTE, TERA_BYTE, PETA_BYTE
    }

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "DataUnitConverter");

    /**
     * 1024 × 1024.
     */
    public static long bytesPerMegabyte() { // 2^20
        return 1048576L;
    }


    public static String formatNumber(double value, long unit) {

        // Shows up to two fraction digits and drops trailing zeros: 1536 bytes over 1024 gives
        // "1.5", and 1024 gives "1". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setDecimalSeparatorAlwaysShown(false);

        String result = df.format(value / unit);

        return result;
    }


    public static String formatNumberWithDigits(double value, long unit, int digits, boolean withCustomLocale) {

        // Uses a fixed number of fraction digits: 1536 bytes over 1024 with 2 digits gives "1.50".
        // The output is English unless withCustomLocale, where the device locale may use a comma.
        // Grouping is off, so large values get no thousands separators.
        NumberFormat df = NumberFormat.getNumberInstance((withCustomLocale ? Locale.getDefault() : Locale.ENGLISH));
        df.setMinimumFractionDigits(digits);
        df.setMaximumFractionDigits(digits);
        df.setGroupingUsed(false);

        return df.format(value / unit);
    }

    /**
     * Constructs the label for the given data unit.
     *
     * @param unit       the data unit
     * @param withFormat use the full unit name instead of the abbreviation
     * @param format     the case mode
     * @return the label
     */
    public static String getUnitLabel(DataUnit unit, boolean withFormat, CaseFormatter.CaseMode format) {
        String label;
        switch (unit) {
            // Bytes use the same label in both the full and the short form.
            case BYTE:
                label = withFormat ?
                        CaseFormatter.format(AppUtils.getStringResource(R.string.bytes), format) :
                        CaseFormatter.format(AppUtils.getStringResource(R.string.bytes), format);
                break;

            case KILO_BYTE:
                label = withFormat ?
                        CaseFormatter.format(AppUtils.getStringResource(R.string.kilo_bytes), format) :
                        CaseFormatter.format(AppUtils.getStringResource(R.string.kb), format);
                break;

            case MEGA_BYTE:
                label = withFormat ?
                        CaseFormatter.format(AppUtils.getStringResource(R.string.mega_bytes), format) :
                        CaseFormatter.format(AppUtils.getStringResource(R.string.mb), format);
                break;

            case GIGA_BYTE:
                label = withFormat ?
                        CaseFormatter.format(AppUtils.getStringResource(R.string.giga_bytes), format) :
                        CaseFormatter.format(AppUtils.getStringResource(R.string.gb), format);
                break;

            case TERA_BYTE:
                label = withFormat ?
                        CaseFormatter.format(AppUtils.getStringResource(R.string.tera_bytes), format) :
                        CaseFormatter.format(AppUtils.getStringResource(R.string.tb), format);
                break;

            case PETA_BYTE:
                label = withFormat ?
                        CaseFormatter.format(AppUtils.getStringResource(R.string.peta_bytes), format) :
                        CaseFormatter.format(AppUtils.getStringResource(R.string.pb), format);
                break;

            default:
                label = CaseFormatter.format("Unknown", format);
                break;
        }

        return label;
    }

    public static final class FormattedSize {
        private final String value;
        private final DataUnit unit;

        public FormattedSize(String value, DataUnit unit) {
            this.value = value;
            this.unit = unit;
        }

        public String getValue() {
            return value;
        }

        public DataUnit getUnit() {
            return unit;
        }
    }

    /**
     * Gets a generated string with the corresponding data unit label.
     *
     * @param bytes      the value to convert
     * @param separator  separator between the value and the unit label
     * @param unit       data unit
     * @param withUnit   appends the unit label
     * @param withFormat uses the full unit name instead of the abbreviation
     * @param format     case format
     * @return constructed formatted size
     */
    public static String formatSize(long bytes, String separator, DataUnit unit, boolean withUnit, boolean withFormat, CaseFormatter.CaseMode format) {

        // A null or empty separator becomes "", so the value and label are joined directly.
        if (TextUtils.isEmpty(separator)) {
            separator = "";
        }

        String val;
        // The unit is chosen by the caller here, so the value may fall below 1 or exceed 1024 in
        // that unit; for example, 512 bytes as KILO_BYTE gives "0.5".
        switch (unit) {
            case KILO_BYTE:
                val = formatNumber(bytes, 1024L);
                break;

            case MEGA_BYTE:
                val = formatNumber(bytes, 1048576L);
                break;

            case GIGA_BYTE:
                val = formatNumber(bytes, 1073741824L);
                break;

            case TERA_BYTE:
                val = formatNumber(bytes, 1099511627776L);
                break;

            case PETA_BYTE:
                val = formatNumber(bytes, 1125899906842624L);
                break;

            // Bytes print as the raw integer, with no decimal formatting.
            case BYTE:
            default:
                val = String.valueOf(bytes);
                break;
        }

        if (withUnit) {
            val += (separator + getUnitLabel(unit, withFormat, format));
        }

        return val;
    }


    /**
     * Utility for converting long bytes to readable unit.
     *
     * @param bytes            the value to convert
     * @param separator        separator between the value and the unit label
     * @param withUnit         appends the unit label
     * @param withFormat       uses the full unit name instead of the abbreviation
     * @param format           case format
     * @param numOfDigits      num of decimals to use
     * @param withCustomLocale uses the default locale instead of English
     * @return {@link FormattedSize} with corresponding readable unit of the byte value
     */
    public static FormattedSize toReadableSizeWithDigits(long bytes, String separator, boolean withUnit, boolean withFormat, CaseFormatter.CaseMode format, int numOfDigits, boolean withCustomLocale) {
        // Picks the unit the same way as toReadableSize, but with a fixed digit count and a
        // selectable locale.
        DataUnit dataUnit = DataUnit.BYTE;
        long bytesToUse = bytes;

        if (TextUtils.isEmpty(separator)) {
            separator = "";
        }

        int index = 0;
        // Counts how often the value divides by 1024 to pick the largest unit with a whole part of
        // at least 1. For example, 1572864 bytes gives index 2 (megabytes), shown as 1.5. Negative
        // values stay at index 0.
        while (bytesToUse >= 1024) {
            bytesToUse /= 1024;
            index++;
        }

        String formattedVal;
        switch (index) {
            case 0: // data unit byte
                dataUnit = DataUnit.BYTE;
                // Uses the original bytes, since bytesToUse has already been divided. Bytes ignore
                // numOfDigits and the locale.
                formattedVal = String.valueOf(bytes);
                break;

            case 1: // kilobyte
                dataUnit = DataUnit.KILO_BYTE;
                formattedVal = formatNumberWithDigits(bytes, 1024L, numOfDigits, withCustomLocale);
                break;

            case 2: // megabyte
                dataUnit = DataUnit.MEGA_BYTE;
                formattedVal = formatNumberWithDigits(bytes, 1048576L, numOfDigits, withCustomLocale);
                break;

            case 3: // gigabyte
                dataUnit = DataUnit.GIGA_BYTE;
                formattedVal = formatNumberWithDigits(bytes, 1073741824L, numOfDigits, withCustomLocale);
                break;

            case 4: // terabyte
                dataUnit = DataUnit.TERA_BYTE;
                formattedVal = formatNumberWithDigits(bytes, 1099511627776L, numOfDigits, withCustomLocale);
                break;

            case 5: // petabyte
                dataUnit = DataUnit.PETA_BYTE;
                formattedVal = formatNumberWithDigits(bytes, 1125899906842624L, numOfDigits, withCustomLocale);
                break;

            // Index 6 is reached from 1024^6 bytes (about 1.15 × 10^18) upward; such values stay
            // as raw bytes with unit BYTE.
            default: // fallback
                formattedVal = String.valueOf(bytes);
                break;
        }

        if (withUnit) {
            formattedVal += (separator + getUnitLabel(dataUnit, withFormat, format));
        }

        return new FormattedSize(formattedVal, dataUnit);
    }

    /**
     * Utility for converting long bytes to readable unit.
     *
     * @param bytes      the value to convert
     * @param separator  separator between the value and the unit label
     * @param withUnit   appends the unit label
     * @param withFormat uses the full unit name instead of the abbreviation
     * @param format     case format
     * @return {@link FormattedSize} with corresponding readable unit of the byte value
     */
    public static FormattedSize toReadableSize(long bytes, String separator, boolean withUnit, boolean withFormat, CaseFormatter.CaseMode format) {
        DataUnit dataUnit = DataUnit.BYTE;
        long bytesToUse = bytes;

        if (TextUtils.isEmpty(separator)) {
            separator = "";
        }

        int index = 0;
        // Same unit selection as toReadableSizeWithDigits: 1536 bytes gives index 1 and "1.5".
        while (bytesToUse >= 1024) {
            bytesToUse /= 1024;
            index++;
        }

        String formattedVal;
        switch (index) {
            case 0: // data unit byte
                dataUnit = DataUnit.BYTE;
                formattedVal = String.valueOf(bytes);
                break;

            case 1: // kilobyte
                dataUnit = DataUnit.KILO_BYTE;
                formattedVal = formatNumber(bytes, 1024L);
                break;

            case 2: // megabyte
                dataUnit = DataUnit.MEGA_BYTE;
                formattedVal = formatNumber(bytes, 1048576L);
                break;

            case 3: // gigabyte
                dataUnit = DataUnit.GIGA_BYTE;
                formattedVal = formatNumber(bytes, 1073741824L);
                break;

            case 4: // terabyte
                dataUnit = DataUnit.TERA_BYTE;
                formattedVal = formatNumber(bytes, 1099511627776L);
                break;

            case 5: // petabyte
                dataUnit = DataUnit.PETA_BYTE;
                formattedVal = formatNumber(bytes, 1125899906842624L);
                break;

            // Values of 1024^6 bytes or more stay as raw bytes labeled BYTE.
            default: // fallback
                formattedVal = String.valueOf(bytes);
                break;
        }

        if (withUnit) {
            formattedVal += (separator + getUnitLabel(dataUnit, withFormat, format));
        }

        return new FormattedSize(formattedVal, dataUnit);
    }
}
