/*
 * Sends a link request for the tapped grid entry; the "more ways" marker sends the fragment's app
 * name as label, other entries send their own label.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;
import android.widget.AdapterView;

class ShareItemClickListener implements AdapterView.OnItemClickListener {
	final ReferralShareFragment fragment;

	ShareItemClickListener(ReferralShareFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ReferralShareFragment.ShareTarget value = (ReferralShareFragment.ShareTarget) fragment.shareGrid.getItemAtPosition(position);
		String label = (ReferralShareFragment.moreWaysPackage.equalsIgnoreCase(value.packageName))?fragment.appName:value.label;
		fragment.sendReferral(value.packageName, label);
	}
}
