/* Stand-in for the social sign-in SDK's graph response. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject error;

    GraphResponse(JSONObject error) {
        this.error = error;
    }

    /** getError */
    public JSONObject b() {
        return error;
    }
}
