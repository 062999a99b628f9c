/*
 * Callback that receives each JSON object the dispatcher forwards.
 */
package com.meltario.vpn;

import org.json.JSONObject;

public interface JsonListener {
    void onEvent(JSONObject o);
}
