package com.meltario.freewaysdk.android;

public interface AccessTokenCallback {

    void onComplete();
}
