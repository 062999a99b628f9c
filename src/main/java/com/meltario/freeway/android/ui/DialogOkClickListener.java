/*
 * A dialog button handler that, whichever button is pressed, asks the application object to exit
 * the activity it was built with. It requires that activity's application to be a
 * BaseFreewayApplicationLib, or the cast throws.
 */
package com.meltario.freeway.android.ui;

import android.content.DialogInterface;

import com.meltario.freeway.android.BaseFreewayApplicationLib;

class DialogOkClickListener implements DialogInterface.OnClickListener {

    final BaseActivity dialogActivity;

    DialogOkClickListener(BaseActivity activity){
        dialogActivity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        ((BaseFreewayApplicationLib) dialogActivity.getApplication()).exitActivity(dialogActivity);
    }

}
