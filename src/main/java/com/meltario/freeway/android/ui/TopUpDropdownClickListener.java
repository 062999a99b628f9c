package com.meltario.freeway.android.ui;

import android.text.TextUtils;
import android.view.View;

import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

class TopUpDropdownClickListener implements View.OnClickListener {

    final TopUpActivity activity;

    TopUpDropdownClickListener(TopUpActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Operator type 1 gets the 270dp popup only when the first filtered amount has a name.
        // Every other case uses the topup_dropdown_width dimension, including an empty
        // filteredAmounts list.
        if(activity.operatorType == 1) {
            if(!activity.filteredAmounts.isEmpty() && !TextUtils.isEmpty(activity.filteredAmounts.get(0).getName()))
                activity.amountPopup.setWidth(AppUtils.scaleDpToPx(270.0F, ContextApplication.getContext()));
            else
                activity.amountPopup.setWidth((int) activity.getResources().getDimension(R.dimen.topup_dropdown_width));
        } else
            activity.amountPopup.setWidth((int) activity.getResources().getDimension(R.dimen.topup_dropdown_width));

        activity.amountPopup.show();
    }

}
