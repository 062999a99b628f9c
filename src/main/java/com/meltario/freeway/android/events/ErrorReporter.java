/*
 * Turns an error message and a formatted cause into an ERROR event and passes it to the
 * MetricsTracker from the Injector, addressed to all providers. reportServerError passes a raw
 * server message. reportError resolves a string resource into an id, a user-locale text and an
 * English text. Both go through sendError, which builds the parameter map.
 */
package com.meltario.freeway.android.events;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.events.MetricsTracker.EventParam;
import com.meltario.freeway.android.events.MetricsTracker.EventType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ErrorReporter {
    /**
     * Eager singleton; the private constructor keeps getInstance as the only way in.
     */
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Tracks the event
     *
     * @param stringId       the string id
     * @param errorLocalized the error message in user locale
     * @param errorEnglish   the error message in the english
     * @param causeResId     the string for the cause
     * @param formatArgs     the arguments for formatting the cause string
     */
    private void sendError(String stringId, String errorLocalized,
                           String errorEnglish, int causeResId, Object... formatArgs) {
        // With a cause resource "Code %d" and the argument 404, the cause becomes "Code 404". Too
        // few arguments throw an IllegalFormatException here, before any event is tracked.
        String cause = String.format(AppUtils.getStringResource(causeResId),
                formatArgs);

        Map<String, Object> eventParams = new HashMap<String, Object>();

        eventParams.put(EventParam.string_id.toString(), stringId);
        eventParams.put(EventParam.error_localized.toString(), errorLocalized);
        eventParams.put(EventParam.error_english.toString(), errorEnglish);
        eventParams.put(EventParam.cause.toString(), cause);
        // reportServerError passes null as the English message, so the map can hold a null value
        // at this point.
        AppUtils.removeValueFromMap(eventParams, null);
        Injector.get(MetricsTracker.class).trackEventInternal(EventType.ERROR, eventParams,
                TrackingOptions.Provider.All);
    }

    public void reportServerError(String errorMessage, int causeResId,
                                  Object... arguments) {
        // A server message has no resource behind it, so the id is the fixed "SERVER_ERROR" and
        // there is no English text.
        sendError("SERVER_ERROR", errorMessage, null, causeResId, arguments);
    }

    public void reportError(int errorMessageResId, int causeResId,
                            Object... arguments) {
        // One resource id yields three fields: its entry name as the id, its text in the current
        // locale, and its English text.
        sendError(AppUtils.getResourceEntryName(errorMessageResId),
                AppUtils.getStringResource(errorMessageResId),
                AppUtils.getLocalizedString(errorMessageResId, Locale.ENGLISH), causeResId,
                arguments);
    }
}
