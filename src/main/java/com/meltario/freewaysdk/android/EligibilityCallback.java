package com.meltario.freewaysdk.android;

public interface EligibilityCallback {

    void onComplete();
}
