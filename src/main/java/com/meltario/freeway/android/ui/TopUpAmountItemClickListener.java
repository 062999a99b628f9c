/*
 * Applies an amount chosen in the top-up popup to TopUpActivity. It sets the shown amount text,
 * the numeric amount, the amount code, the denomination id and the data details, then sets whether
 * purchase is enabled and closes the popup. Operator type zero takes a plain-amount path, while
 * other types may show a named bundle with its data size.
 */
package com.meltario.freeway.android.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.amounts.AmountFilter;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.android.R;

class TopUpAmountItemClickListener implements AdapterView.OnItemClickListener {

    final TopUpActivity activity;

    TopUpAmountItemClickListener(TopUpActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final AmountFilter.AmountItem	item = (AmountFilter.AmountItem) adapterView.getItemAtPosition(position);

        // Any nonzero operatorType takes the named-item path; zero shows only the currency amount
        // and clears the data details.
        if(activity.operatorType != 0) {

            String itemName = item.getName();

            // A nameless item shows its formatted value with the currency, and a named item shows
            // its name instead.
            if(TextUtils.isEmpty(itemName)) {
                activity.amountText.setText(AppUtils.concatCurrency(activity.settings2.getString(PreferenceStore.PreferenceKey.CURRENCY, true), activity.formatValue(item.getValue())));
            } else
                activity.amountText.setText(itemName);

            String value = AppUtils.concatCurrency(activity.settings2.getString(PreferenceStore.PreferenceKey.CURRENCY, true),
                    activity.formatValue(item.getValue()));

            // amount is the formatted string with the currency text removed; for example, if the
            // currency setting is "$" and the joined text is "$5", amount becomes "5".
            // Double.parseDouble below trims surrounding spaces, but any other leftover text
            // throws NumberFormatException, which is not caught here.
            activity.amount = value.replace(activity.settings2.getString(PreferenceStore.PreferenceKey.CURRENCY, true), "");
            activity.selectedAmountCode = item.getCode();
            activity.denominationId = activity.denominationStore.formatDenomination(activity.operatorCode, Double.parseDouble(activity.amount));

            // The data details depend on the item name, not on its data field. A nameless item
            // clears dataSize and dataBytes and hides the data line.
            if(TextUtils.isEmpty(item.getName())) {

                activity.dataSize = null;
                activity.dataBytes = 0L;
                activity.dataText.setVisibility(View.GONE);
            } else {
                // Named items show the readable size, built with the space string resource, and
                // keep the raw byte count in dataBytes.
                DataUnitConverter.FormattedSize formattedSize = DataUnitConverter.toReadableSize(item.getData(), AppUtils.getStringResource(R.string.space), true, false, CaseFormatter.CaseMode.NO_FORMATTING);
                activity.dataText.setText("Data : " + formattedSize.getValue());

                activity.dataSize = formattedSize.getValue();
                activity.dataBytes = item.getData();
                activity.dataText.setVisibility(View.VISIBLE);
            }

        } else {

            String value = AppUtils.concatCurrency(activity.settings2.getString(PreferenceStore.PreferenceKey.CURRENCY, true), activity.formatValue(item.getValue()));

            activity.amountText.setText(value);

            activity.amount = value.replace(activity.settings2.getString(PreferenceStore.PreferenceKey.CURRENCY, true), "");
            activity.selectedAmountCode = item.getCode();
            activity.denominationId = activity.denominationStore.formatDenomination(activity.operatorCode, Double.parseDouble(activity.amount));
            activity.dataText.setVisibility(View.GONE);
            activity.dataSize = null;
            activity.dataBytes = 0L;
        }

        // Purchase is enabled only when both amount and denominationId are non-empty after this
        // selection.
        activity.setPurchaseEnabled(!TextUtils.isEmpty(activity.amount) && !TextUtils.isEmpty(activity.denominationId));
        activity.amountPopup.dismiss();

    }

}
