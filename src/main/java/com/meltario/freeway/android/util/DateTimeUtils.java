/*
 * Converts instants to formatted strings and back, and turns millisecond gaps into unit text. Each
 * formatting method builds a new SimpleDateFormat and falls back to a 12-hour pattern with an
 * AM/PM marker. It picks UTC or the device zone, then forces the marker into one fixed spelling.
 * Parsing returns -1 for empty or unmatched text, and the difference and relative-time helpers
 * rely on that parser with UTC fixed. formatDurationParts labels its array slots through the
 * declaration order of DurationUnit.
 */
package com.meltario.freeway.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "DateTimeConverter");

    /**
     * Get the current time in milliseconds minus the given number of days
     */

    public static long daysAgoMillis(int daysAgoToday) {
        // The 24L literal makes the product long; 30 days is 2,592,000,000 ms, which is above the
        // int maximum of 2,147,483,647.
        long ago = System.currentTimeMillis() - (daysAgoToday * 24L * 3600 * 1000);
        FileLogger.logInfo(logTag, "getNDaysBeforeTimeInMillis: " + daysAgoToday +
                " days older time in milliseconds = " + ago);
        return ago;
    }

    /**
     * Get the current time formatted in the UTC time zone
     */

    public static String getCurrentTimeInUtc(String dateformat, boolean toLowerCase) {
        // Locale.ENGLISH keeps month and marker text in English whatever the device language.
        if (TextUtils.isEmpty(dateformat)) dateformat = "yyyy-MM-dd hh:mm:ss a";
        SimpleDateFormat sdf = new SimpleDateFormat(dateformat, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = sdf.format(new Date());
        // The replace chain maps every marker spelling it lists to "am"/"pm" when toLowerCase is
        // set, and to "AM"/"PM" otherwise.
        if(toLowerCase){
            currentTime = currentTime.replace("A.M.", "am")
                    .replace("P.M.", "pm")
                    .replace("AM", "am")
                    .replace("PM", "pm")
                    .replace("a.m.", "am")
                    .replace("p.m.", "pm");
        }else{
            currentTime = currentTime.replace("a.m.", "AM")
                    .replace("p.m.", "PM")
                    .replace("am", "AM")
                    .replace("pm", "PM")
                    .replace("A.M.", "AM")
                    .replace("P.M.", "PM");
        }
        FileLogger.logInfo(logTag, "getCurrentTimeInUTCTimeZone: Current time in UTC timezone = " + currentTime);
        return  currentTime;
    }

    /**
     * Get Current DateTime In Default TimeZone or UTC TimeZone value
     */
    public static String getCurrentTime(String dateTimeFormat, boolean toLowerCase, boolean isUtc) {
        // This formatter uses the device's default locale, so month and marker text follow the
        // device language before the replace chain normalises the marker.
        if (TextUtils.isEmpty(dateTimeFormat))dateTimeFormat = "yyyy-MM-dd hh:mm:ss a";
        String currentTime = "";
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
        if(isUtc){
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            FileLogger.logInfo(logTag, "getCurrentTime: Current time zone = UTC");
        }else{
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            sdf.setTimeZone(currentTimeZone);
            FileLogger.logInfo(logTag, "getCurrentTime: Current time zone = " + currentTimeZone.getDisplayName());
        }
        currentTime = sdf.format(new Date());
        if(toLowerCase){
            currentTime = currentTime.replace("A.M.", "am")
                    .replace("P.M.", "pm")
                    .replace("AM", "am")
                    .replace("PM", "pm")
                    .replace("a.m.", "am")
                    .replace("p.m.", "pm");
        }else{
            currentTime = currentTime.replace("a.m.", "AM")
                    .replace("p.m.", "PM")
                    .replace("am", "AM")
                    .replace("pm", "PM")
                    .replace("A.M.", "AM")
                    .replace("P.M.", "PM");
        }
        FileLogger.logInfo(logTag, "getCurrentTime: Current time = " + currentTime);
        return  currentTime;
    }

    /**
     * Format a time given in milliseconds
     */

    public static String formatTimeFromMillis(long timeInMilis, String dateTimeFormat, boolean toLowerCase, boolean isUtc) {
        // With isUtc true and the pattern "HH:mm", 90,000,000 ms (25 hours after the epoch)
        // formats as "01:00".
        if (TextUtils.isEmpty(dateTimeFormat)) dateTimeFormat = "yyyy-MM-dd hh:mm:ss a";
        SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
        if(isUtc){
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            FileLogger.logInfo(logTag, "getTimeFromMillis: current time zone = UTC");
        }else{
            TimeZone currentTimeZone = Calendar.getInstance().getTimeZone();
            sdf.setTimeZone(currentTimeZone);
            FileLogger.logInfo(logTag, "getTimeFromMillis: current time zone = " + currentTimeZone.getDisplayName());
        }
        String currentTime = sdf.format(new Date(timeInMilis));
        if(toLowerCase){
            currentTime = currentTime.replace("A.M.", "am")
                    .replace("P.M.", "pm")
                    .replace("AM", "am")
                    .replace("PM", "pm")
                    .replace("a.m.", "am")
                    .replace("p.m.", "pm");
        }else{
            currentTime = currentTime.replace("a.m.", "AM")
                    .replace("p.m.", "PM")
                    .replace("am", "AM")
                    .replace("pm", "PM")
                    .replace("A.M.", "AM")
                    .replace("P.M.", "PM");
        }
        FileLogger.logInfo(logTag, "getTimeFromMillis: time from milliseconds = " + currentTime);
        return currentTime;
    }
    /**
     * Convert time string to millis value
     */

    public static long parseTimeToMillis(String time, String dateTimeFormat, boolean isUtc) {
        // -1 is returned when time is null, empty or does not parse; it is also the value of the
        // instant one millisecond before the epoch.
        long millis = -1;
        if (!TextUtils.isEmpty(time)){
            try {
                // The default pattern quotes 'Z' as a literal letter, so it carries no zone; the
                // zone comes only from isUtc.
                if (TextUtils.isEmpty(dateTimeFormat)) dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
                SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
                if (isUtc)formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                else formatter.setTimeZone(Calendar.getInstance().getTimeZone());
                // parse reads from the start of the string and may stop before its end; a mismatch
                // throws ParseException, which is caught and leaves millis at -1.
                millis = formatter.parse(time).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return millis;
    }
    /**
     * Convert time string format
     */
    public static String convertTime(String time, String oldDateTimeFormat, String newDateTimeFormat, boolean toLowerCase, boolean isUtc){
        // The old string is always read as UTC (the true argument), and isUtc only picks the
        // output zone.
        return formatTimeFromMillis(parseTimeToMillis(time, oldDateTimeFormat, true), newDateTimeFormat, toLowerCase, isUtc);
    }

    /**
     * With showAbs the sign is dropped, otherwise a negative gap becomes 0: date1 5000 and date2
     * 3000 give 2000 with showAbs and 0 without.
     */
    public static long timeDifference(long date1, long date2, String dateTimeFormat, boolean showAbs){
        long diffInMillis = 0;
        if(showAbs)diffInMillis = Math.abs(date2 - date1);
        else{
            diffInMillis = date2 - date1;
            if(diffInMillis <= 0) diffInMillis = 0;
        }
        return diffInMillis;
    }

    /**
     * Get Difference of two dates time
     */

    public static long timeDifferenceFromString(long date1, String date2, String dateTimeFormat, boolean showAbs){
        // date2 is parsed as UTC; if that fails, -1 is used as the instant, and without showAbs
        // this yields 0 for any date1 of -1 or more.
        long diffInMillis = 0;
        long millis =  parseTimeToMillis(date2, dateTimeFormat, true);
        if(showAbs)diffInMillis = Math.abs(millis - date1);
        else{
            diffInMillis = millis - date1;
            if(diffInMillis <= 0) diffInMillis = 0;
        }
        return diffInMillis;
    }

    /**
     * Get How Many Ago String value
     */

    public static String formatTimeAgo(long now, String time, String dateTimeFormat, String spaceContent){
        // The gap is the parsed time minus now, clamped at 0, so a time at or before now gives "0"
        // with the singular millisecond word.
        long diffInMillis = timeDifferenceFromString(now, time, dateTimeFormat, false);
        DurationValue durationValue = convertToLargestUnit(diffInMillis);
        long value = durationValue.amount;
        String unitValue = "";

        switch (durationValue.unit){
            case DAYS:
                // value > 1 picks the plural, so 0 and 1 both take the singular; 90,000 ms becomes
                // (1, MINUTES) and renders "1", spaceContent, then the minute text.
                unitValue = (value > 1) ? AppUtils.getStringResource(R.string.days)
                        : AppUtils.getStringResource(R.string.day);
                break;
            case HOURS:
                unitValue = (value > 1) ? AppUtils.getStringResource(R.string.hours)
                        : AppUtils.getStringResource(R.string.hour);
                break;
            case MINUTES:
                unitValue = (value > 1) ? AppUtils.getStringResource(R.string.minutes)
                        : AppUtils.getStringResource(R.string.minute);
                break;
            case SECONDS:
                unitValue = (value > 1) ? AppUtils.getStringResource(R.string.seconds)
                        : AppUtils.getStringResource(R.string.second);
                break;
            default:
                unitValue = (value > 1) ? AppUtils.getStringResource(R.string.milliseconds)
                        : AppUtils.getStringResource(R.string.millisecond);
                break;
        }

        return value+spaceContent+unitValue;
    }

    /**
     * Express a millisecond duration in its largest non-zero unit
     */
    public static DurationValue convertToLargestUnit(long value){
        // Units are tried from days down, and the first non-zero truncated count wins, so 90,000
        // ms gives (1, MINUTES). Below 1000 ms the result is (0, MILLISECONDS), not the
        // millisecond count.
        long unitValue = 0;
        DurationUnit durationUnit = DurationUnit.MILLISECONDS;
        unitValue = TimeUnit.MILLISECONDS.toDays(value);
        if(unitValue == 0) {
            unitValue = TimeUnit.MILLISECONDS.toHours(value);
            if (unitValue == 0) {
                unitValue = TimeUnit.MILLISECONDS.toMinutes(value);
                if (unitValue == 0) {
                    unitValue = TimeUnit.MILLISECONDS.toSeconds(value);
                    if(unitValue > 0)durationUnit = DurationUnit.SECONDS;
                } else durationUnit = DurationUnit.MINUTES;
            } else durationUnit = DurationUnit.HOURS;
        } else durationUnit = DurationUnit.DAYS;

        return new DurationValue(unitValue, durationUnit);
    }

    /**
     * Get How Many Ago String value
     */

    public static String formatRelativeTime(long now, String time, String dateTimeFormat, String valueStringFormat, String stringFormat, Context context, boolean addDay){
        // The argument order makes the gap time minus now, clamped at 0, so a time in the past
        // renders as "".
        return formatDurationParts(timeDifferenceFromString(now, time, dateTimeFormat, false), valueStringFormat, stringFormat, context, addDay);
    }

    /**
     * Get How Many Ago String value
     */
    public static String formatTimeBetween(long now, long time, String dateTimeFormat, String valueStringFormat, String stringFormat, Context context, boolean addDay){
        return formatDurationParts(timeDifference(now, time, dateTimeFormat, false),
                valueStringFormat, stringFormat, context, addDay);
    }

    /**
     * Get How Many Ago String value
     */
    public static String formatDuration(long millis, String valueStringFormat, String stringFormat, Context context) {
        // With addDay false, a duration of a day or more shows only its day part.
        return formatDurationParts(millis, valueStringFormat, stringFormat, context, false);
    }

    // Splits the duration into days, hours, minutes and seconds and joins the non-zero parts;
    // seconds are only shown when no larger unit is present
    public static String formatDurationParts(long millis, String valueStringFormat, String stringFormat, Context context, boolean addDay){
        // Slots 0 to 3 hold days, hours, minutes and seconds, matching units[0..3], so the
        // MILLISECONDS branch is never reached. For example, 90,061,000 ms gives 90,061 s, which
        // leaves 1 s; 1,501 min, which leaves 1 min; 25 h, which leaves 1 h; and 1 day, so the
        // result is {1, 1, 1, 1}.
        long[] durations = new long[]{0, 0, 0, 0};

        long msRemaining = millis;
        long secondInMs = TimeUnit.SECONDS.toMillis(1);
        long minuteInMs = TimeUnit.MINUTES.toMillis(1);

        // Each level takes the remainder against the next larger unit, and days are not capped.
        durations[3] = msRemaining/secondInMs;
        if(durations[3] >= 60) durations[3] = durations[3]%60;

        msRemaining = msRemaining/minuteInMs;

        durations[2] = msRemaining;
        if(durations[2] >= 60) durations[2] = durations[2] %60;

        msRemaining = msRemaining/60;
        durations[1] = msRemaining;
        if(durations[1] >= 24) durations[1] = durations[1]%24;

        msRemaining = msRemaining/24;
        durations[0] = msRemaining;

        Resources resources = context.getResources();
        StringBuilder stringBuilder = new StringBuilder();
        String timeUnitValue;
        // Any earlier non-zero larger unit clears this flag, so 61,000 ms, {0,0,1,1}, renders only
        // the minute part.
        boolean seconds = true;
        boolean day = false;
        int count = 0;
        for(int i=0; i<durations.length; i++){
            if(durations[i] > 0){
                count++;
                switch (units[i]) {
                    case SECONDS:
                        timeUnitValue = (durations[i] > 1) ? resources.getString(R.string.seconds) : resources.getString(R.string.second);
                        break;
                    case MINUTES:
                        seconds = false;
                        timeUnitValue = (durations[i] > 1) ? resources.getString(R.string.minutes) : resources.getString(R.string.minute);
                        break;
                    case HOURS:
                        seconds = false;
                        timeUnitValue = (durations[i] > 1) ? resources.getString(R.string.hours) : resources.getString(R.string.hour);
                        break;
                    case DAYS:
                        day = true;
                        seconds = false;
                        timeUnitValue = (durations[i] > 1) ? resources.getString(R.string.days) : resources.getString(R.string.day);
                        break;
                    default:
                        seconds = false;
                        timeUnitValue = (durations[i] > 1) ? resources.getString(R.string.milliseconds) : resources.getString(R.string.millisecond);
                        break;
                }
                if(!(units[i] == DurationUnit.SECONDS && !seconds)){
                    stringBuilder.append(durations[i]+valueStringFormat+timeUnitValue+stringFormat);
                }
                // With addDay, the loop stops after the day part plus one more, so {1,1,1,1} gives
                // day and hour. Without it, the loop stops right after a day part, while {0,2,5,0}
                // lists hours and minutes.
                if(addDay){
                    if(day && count >= 2){
                        break;
                    }
                }else{
                    if(units[i] == DurationUnit.DAYS) break;
                }

            }
        }

        String delimiter = stringFormat;
        // deleteCharAt removes one character, so the whole trailing separator is dropped only when
        // stringFormat is one character long. A zero or negative duration returns "".
        if (stringBuilder.length() > 0 && !TextUtils.isEmpty(delimiter))
            stringBuilder.deleteCharAt(stringBuilder.length()-1);
        return stringBuilder.toString();
    }

    /**
     * The values() order is the declaration order, so slot i of durations is labelled units[i].
     */
    private static DurationUnit[] units = DurationUnit.values();

    /**
     * This is the result of convertToLargestUnit; formatTimeAgo reads its private fields directly,
     * which Java allows from the enclosing class.
     */
    public static final class DurationValue {
        private final long amount;
        private final DurationUnit unit;
        public DurationValue(long amount, DurationUnit unit){
            this.amount = amount;
            this.unit = unit;
        }
    }

    /**
     * formatDurationParts depends on this largest-to-smallest order through units, so reordering
     * the constants would relabel its parts.
     */
    public enum DurationUnit {
        DAYS,
        HOURS,
        MINUTES,
        SECONDS,
        MILLISECONDS
    }


}
