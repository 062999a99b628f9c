package com.meltario.freeway.android;

import android.app.Activity;

/**
 * The application class named in the manifest.
 */
public class FreewayApplication extends BaseFreewayApplication {

    @Override
    public DialogManager createDialog(Activity context) {
        return new DialogManager(context);
    }
}
