/*
 * Completes the profile request from fetchUserDetail: it logs the JSON and the text of
 * response.b(), empty when null, then passes the JSON on.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

class ProfileRequestCallback implements GraphRequest.GraphJSONObjectCallback {

    final FacebookHandler owner;

    ProfileRequestCallback(FacebookHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        FileLogger.logInfo(FacebookHandler.TAG, "" + (object != null ? object.toString() : "")
                + "" + (response != null && response.b() != null ? response.b().toString() : ""));
        // The object is passed on even when null, so listeners must handle a null result.
        if (owner.listener != null) {
            owner.listener.onSuccess(object);
        }
    }

}
