/*
 * Forwards each dispatched JSON object to the one static listener when it is set; without a
 * listener the object is dropped.
 */
package com.meltario.vpn;

import org.json.JSONObject;

public class JsonEventDispatcher {

    private static JsonListener listener;

    public static void setListener(JsonListener listener) {
        JsonEventDispatcher.listener = listener;
    }

    public static void dispatch(JSONObject o) {
        if (listener != null) {
            listener.onEvent(o);
        }
    }
}
