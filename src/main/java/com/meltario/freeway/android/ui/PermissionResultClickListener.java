/*
 * Closes the permission screen on click and returns RESULT_OK with extras that tell the caller
 * which permission and request code the result is for.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.PermissionManager;

class PermissionResultClickListener implements View.OnClickListener {

    final PermissionActivity activity;
    final PermissionManager.Permission permission;
    final int requestCode;

    PermissionResultClickListener(PermissionActivity activity, PermissionManager.Permission permission, int requestCode) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("isFromPermission",true);
        // The permission is sent as its enum constant name, a plain string extra.
        intent.putExtra("permission",permission.name());
        intent.putExtra("permissionRequestCode",requestCode);

        // The result must be set before finish so that it reaches the launching activity.
        activity.setResult(Activity.RESULT_OK,intent);
        activity.finish();
    }

}
