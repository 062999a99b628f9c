/*
 * Wraps Facebook login and Graph requests behind one shared instance. login stores the request
 * type, starts a read-permission login, and registers a FacebookLoginCallback on a new
 * CallbackManager. The host activity must pass its results to onActivityResult so that callback
 * fires. On login success the callback calls fetchData with the stored type. fetchData sends
 * either a profile request, whose callback hands the JSON to the listener, or a friends request,
 * whose callback only logs. The listener is optional and may be cleared at any time.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.d.a.a.LogTags;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookHandler {
    private static FacebookHandler instance = null;
    static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "FacebookHandler");
    private CallbackManager callbackManager;
    FacebookListener listener;
    /**
     * Defaults to USER_DETAIL and keeps the last value passed to login, so login(activity) repeats
     * it: after login(a, USER_FRIENDS), login(a) fetches friends again.
     */
    RequestType requestType = RequestType.USER_DETAIL;

    public void setListener(FacebookListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    private FacebookHandler() {

    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static FacebookHandler getInstance() {
        if (instance == null)
            instance = new FacebookHandler();
        return instance;
    }

    public void login(Activity activity) {
        login(activity, requestType);
    }

    public void login(Activity activity, RequestType requestType) {
        this.requestType = requestType;
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));
    }

    void fetchData(RequestType requestType) {
        switch (requestType) {
            case USER_DETAIL:
                fetchUserDetail();
                break;
            case USER_FRIENDS:
                fetchUserFriends();
                break;
        }
    }


    /**
     * Send Facebook get Profile call to get Facebook user information
     */
    public void fetchUserDetail() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new ProfileRequestCallback(this));

        Bundle parameter = new Bundle();
        parameter.putString("fields", "id,name,first_name,last_name,age_range,link,gender,locale,picture,timezone,updated_time,verified,email");
        request.setParameters(parameter);
        request.j();
    }

    public void fetchUserFriends() {
        GraphRequest friendsRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET,
                new FriendsRequestCallback(this));
        friendsRequest.j();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null until the first login, so results that arrive earlier are ignored.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public enum RequestType {USER_DETAIL, USER_FRIENDS}

    public interface FacebookListener {
        void onSuccess(JSONObject verifiedObject);

        void onCancel();
    }
}
