/*
 * Opens a nearby point of interest in the web-view screen, passing the list type, the item's
 * primary attribution URL and its name as extras.
 */
package com.meltario.freeway.android.offers.click;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.TriposoResponseParser;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.WebViewOfferActivity;

class TriposoOfferClickListener implements View.OnClickListener {
  final OfferListAdapter adapter;
  final TriposoResponseParser.TriposoPoi item;

  /*package*/TriposoOfferClickListener(OfferListAdapter adapter, TriposoResponseParser.TriposoPoi item) {
    this.adapter = adapter;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    int pos = Integer.parseInt(view.getTag(R.id.whole_item).toString());
    // The tap is ignored for stale positions past the adapter's nearMeOffers list and for items
    // without a primary attribution, because the URL extra is read from that attribution.
    if (pos >= adapter.nearMeOffers.size() || item.getPrimaryAttribution() == null) {
      return;
    }
    Intent detailIntent = new Intent(adapter.activity, WebViewOfferActivity.class);
    detailIntent.putExtra("from", adapter.offerListType.toString());
    detailIntent.putExtra("triposoUrl", item.getPrimaryAttribution().getUrl());
    detailIntent.putExtra("name", item.getName());
    adapter.activity.startActivity(detailIntent);
  }
}
