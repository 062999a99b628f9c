package com.meltario.freewaysdk.android;

import java.util.Map;

/**
 * Event listener for network info reported by the SDK to the host app for its records
 * (no processing required by the host).<br>
 * <br>
 * Events are "SET_NETWORK_INFO" and "API".
 *
 */
public interface NetworkInfoListener {

    /**
     * Callback method containing data
     *
     * @param data      the reported key/value pairs
     * @param eventType the type of the event
     */
    public void onEvent(Map<String, Object> data, String eventType);

}
