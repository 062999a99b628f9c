/*
 * Receives the outcome of FacebookHandler.login: success goes on to fetch the data chosen by the
 * handler's stored request type, while cancel and error both reach the listener as onCancel.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final FacebookHandler owner;

    FacebookLoginCallback(FacebookHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        FileLogger.logInfo(FacebookHandler.TAG, "onSuccess");
        if (owner.listener != null) {
            // User logged in
        }
        // Runs whether or not a listener is set; the data reaches the listener later through the
        // request callback.
        owner.fetchData(owner.requestType);
    }

    @Override
    public void onCancel() {
        FileLogger.logInfo(FacebookHandler.TAG, "onCancel");
        if (owner.listener != null) {
            owner.listener.onCancel();
        }
    }

    @Override
    public void onError(FacebookException exception) {
        FileLogger.logInfo(FacebookHandler.TAG, "" + exception.toString());
        if (owner.listener != null) {
            owner.listener.onCancel();
        }
    }
}
