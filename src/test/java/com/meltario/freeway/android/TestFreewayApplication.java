package com.meltario.freeway.android;

import android.app.Activity;

/**
 * The application the tests start: the app's own BaseFreewayApplication with the dialog manager
 * of the app (the concrete application class comes with a later part).
 */
public class TestFreewayApplication extends BaseFreewayApplication {
    @Override
    public DialogManager createDialog(Activity activity) {
        return new DialogManager(activity);
    }
}
