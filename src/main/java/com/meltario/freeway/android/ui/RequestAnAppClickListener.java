/*
 * Handles clicks on the request-an-app screen: the back image closes it, and the send button
 * checks the typed app name before starting the request.
 */
package com.meltario.freeway.android.ui;

import android.text.TextUtils;
import android.view.View;

import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.R;

class RequestAnAppClickListener implements View.OnClickListener {

    final RequestAnAppActivity activity;

    RequestAnAppClickListener(RequestAnAppActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // One listener serves both views, so the view id decides the action, and clicks from any
        // other view do nothing.
        int id = v.getId();
        if (id == R.id.back_image) {
            activity.finish();
        } else if (id == R.id.btn_send_app_request) {
            // the app name must be non-empty
            String requestAppName = activity.appNameField.getEditableText().toString();
            if (TextUtils.isEmpty(requestAppName)) {
                // An empty name shows an error OK dialog and reports the empty-name cause instead
                // of sending the request.
                activity.dialogManager.showOkDialog(activity.getResources().getString(R.string.dialog_heading_error), activity.getResources().getString(R.string.enter_app_name),522);
                // report the error
                ErrorReporter.getInstance().reportError(R.string.enter_app_name, R.string.error_cause_empty_app_name_in_request_an_app);
            } else {
                // Any non-empty name reaches sendRequest, including one made only of spaces,
                // because TextUtils.isEmpty checks only the length.
                activity.sendRequest();
            }
        }
    }

}
