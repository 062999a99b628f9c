/*
 * Click handler for the no-smart-operator screen. Only the without_data_btn view sets RESULT_OK
 * and finishes the activity, and clicks on any other view do nothing.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.view.View;

import com.meltario.freeway.android.R;

class WithoutDataClickListener implements View.OnClickListener {
    final NoSmartOperatorActivity activity;

    WithoutDataClickListener(NoSmartOperatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.without_data_btn) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
