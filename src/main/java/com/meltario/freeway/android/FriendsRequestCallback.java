/*
 * Completes the friends Graph request by only logging the text of response.b(), or an empty string
 * when that is null; the listener is never notified.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

class FriendsRequestCallback implements GraphRequest.Callback {
    final FacebookHandler owner;

    FriendsRequestCallback(FacebookHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        FileLogger.logInfo(FacebookHandler.TAG, response.b() != null ? response.b().toString() : "");
    }
}
