/*
 * Stand-in for the social sign-in SDK's graph request: without a signed-in user every request
 * completes with an error and no data.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final Callback callback;
    private final GraphJSONObjectCallback objectCallback;
    private Bundle parameters;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.callback = callback;
        this.objectCallback = null;
        this.parameters = parameters;
    }

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = null;
        this.objectCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** executeAsync */
    public void j() {
        JSONObject error = new JSONObject();
        try {
            error.put("message", "Not signed in");
        } catch (JSONException e) {
            // a plain string key cannot fail
        }
        GraphResponse response = new GraphResponse(error);
        if (objectCallback != null) {
            objectCallback.onCompleted(null, response);
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
