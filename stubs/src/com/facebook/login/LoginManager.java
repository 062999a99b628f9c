/*
 * Stand-in for the social sign-in SDK's login manager: sign-in is not available, so a requested
 * login ends as cancelled once a callback is registered.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private boolean loginRequested;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        loginRequested = true;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        if (loginRequested && callback != null) {
            loginRequested = false;
            callback.onCancel();
        }
    }
}
