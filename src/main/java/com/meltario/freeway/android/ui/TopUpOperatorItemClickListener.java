/*
 * Applies an operator chosen in the top-up popup. It records the operator's name, code and id on
 * the activity, saves the code for denomination lookups and restyles the change-operator link. It
 * then rebuilds the amount list from the stored denominations that fall within the amount limit,
 * and preselects the first one.
 */
package com.meltario.freeway.android.ui;

import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;

import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.amounts.AmountFilter;
import com.meltario.freeway.android.R;

class TopUpOperatorItemClickListener implements AdapterView.OnItemClickListener {

    final TopUpActivity activity;

    TopUpOperatorItemClickListener(TopUpActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

        // Cleared first so that amounts from a previously chosen operator never remain, even if
        // the lookup below fails.
        activity.filteredAmounts.clear();

        activity.operatorName = activity.operators.get(position).getName();
        activity.operatorCode = activity.operators.get(position).getCode();
        // The operator's id becomes operatorType, which the amount listeners branch on.
        activity.operatorType = activity.operators.get(position).getId();

        activity.settings2.putString(PreferenceStore.PreferenceKey.OPERATOR_ID_FOR_DENOMINATION, activity.operatorCode, true);

        activity.operatorNameText.setText(activity.operatorName);

        activity.changeOperatorText.setText(Html.fromHtml(activity.getResources().getString(R.string.top_up_change)));
        activity.changeOperatorText.setBackgroundColor(0);
        activity.operatorHintView.setVisibility(View.GONE);
        activity.changeOperatorText.setPaintFlags(activity.changeOperatorText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        activity.changeOperatorText.setTextColor(activity.getResources().getColor(R.color.orange));

        try {

            // only amounts up to this limit are offered
            int limit = activity.getAmountLimit();

            activity.amounts = activity.denominationStore.getDenominationsFor(activity.operatorCode);

            if(activity.amounts != null && activity.amounts.size() != 0) {

                for(AmountFilter.AmountItem item : activity.amounts) {
                    // The limit is inclusive: with a limit of 50, values 20 and 50 are kept and
                    // 100 is dropped.
                    if (item.getValue() <= limit)
                        activity.filteredAmounts.add(item);
                }

                activity.updateAmountList();

                activity.selectAmount(0);
            }

            // Purchase stays disabled when no denominations exist or none fall within the limit.
            activity.setPurchaseEnabled(activity.filteredAmounts.size() > 0);

        } catch (Exception e) { e.printStackTrace(); }

        // This sits outside the try, so the popup closes even when loading the amounts throws.
        activity.operatorPopup.dismiss();

    }

}
