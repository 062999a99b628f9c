/*
 * Opens the sponsored URL stored under the sponsored_url tag of a tapped view in the category
 * list. It uses the application context of the adapter's activity and passes the can_not_launch
 * string as the fallback message.
 */
package com.meltario.freeway.android.offers;

import android.text.TextUtils;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

/**
 * Click handler for sponsored URL links within standard campaign offer descriptions.
 */
class SponsoredLinkClickListener implements View.OnClickListener {
    final CategoryOffersListAdapter parent;

    SponsoredLinkClickListener(CategoryOffersListAdapter parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View view) {
        // The null check comes first because String.valueOf on a null tag would give the text
        // "null"; the empty check then skips a blank tag.
        if (view.getTag(R.id.sponsored_url) != null) {
            String url = String.valueOf(view.getTag(R.id.sponsored_url));
            if (!TextUtils.isEmpty(url)) {
                AppUtils.openUrlOrFallback(this.parent.activity.getApplicationContext(),
                        url, AppUtils.getStringResource(R.string.can_not_launch));
            }
        }
    }
}
