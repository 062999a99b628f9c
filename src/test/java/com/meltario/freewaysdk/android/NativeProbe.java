package com.meltario.freewaysdk.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads back what the native stand-in (stubs/native) holds, so tests can see what the SDK handed
 * to the native side.
 */
final class NativeProbe {

    private static native String dump();

    static Map<String, String> state() {
        Map<String, String> values = new HashMap<>();
        for (String line : dump().split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                values.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return values;
    }
}
