/*
 * A clickable span on the clear word of the no-results text. A tap clears the search and hides the
 * keyboard through the fragment's host activity.
 */
package com.meltario.freeway.android.ui.fragments;

import android.text.style.ClickableSpan;
import android.view.View;

import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;

class ClearSearchSpan extends ClickableSpan {
    final OfferListBaseFragment fragment;

    ClearSearchSpan(OfferListBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // activity is set only in onAttach. While it is null, the tap does nothing.
        if (fragment.activity != null) {
            ((VpnBaseActivity) fragment.activity).clearSearch();
            ((BaseActivity) fragment.activity).hideKeyboard();
        }
    }
}
