/*
 * Opens the sponsored link stored in the tapped view's tag, handing the helper the application
 * context and a can-not-launch message for its fallback.
 */
package com.meltario.freeway.android.offers.click;

import android.text.TextUtils;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

class SponsoredUrlClickListener implements View.OnClickListener {
  final OfferListAdapter adapter;

  /*package*/SponsoredUrlClickListener(OfferListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void onClick(View view) {
    Object o = view.getTag(R.id.sponsored_url);
    // A missing tag and an empty string both skip the open.
    if (o != null) {
      String sponsoredUrl = String.valueOf(o);
      if (!TextUtils.isEmpty(sponsoredUrl)) {
        AppUtils.openUrlOrFallback(adapter.activity.getApplicationContext(), sponsoredUrl, AppUtils.getStringResource(R.string.can_not_launch));
      }
    }
  }

}
