/*
 * Opens the URL kept under a view's sponsored_url tag for FeaturedOffersAdapter. It skips views
 * whose tag is missing or empty and passes the can_not_launch text to openUrlOrFallback through
 * the activity's application context.
 */
package com.meltario.freeway.android.offers;

import android.text.TextUtils;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

class SponsoredUrlClickListener implements View.OnClickListener {
    final FeaturedOffersAdapter adapter;

    SponsoredUrlClickListener(FeaturedOffersAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag(R.id.sponsored_url) != null) {
            String url = String.valueOf(v.getTag(R.id.sponsored_url));
            if (!TextUtils.isEmpty(url)) {
                AppUtils.openUrlOrFallback(this.adapter.activity.getApplicationContext(),
                        url, AppUtils.getStringResource(R.string.can_not_launch));
            }
        }
    }

}
