package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Context;

/**
 * The application class named in the manifest.
 */
public class FreewayApplication extends BaseFreewayApplication {

    @Override
    public DialogManager createDialog(Activity context) {
        return new DialogManager(context);
    }

    /**
     * Every logout path (sign-in, silent logout, forced upgrade) clears the stored session first.
     */
    @Override
    protected void beforeLogout(Context context) {
        clearSessionData(context);
    }
}
