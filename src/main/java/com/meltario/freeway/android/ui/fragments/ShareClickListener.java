/*
 * Handles the back button and the link container: back casts the host activity to
 * FriendInvitationActivity and triggers its back handling, while the container copies the shown
 * link.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ui.FriendInvitationActivity;

class ShareClickListener implements View.OnClickListener {
	final ReferralShareFragment fragment;

	ShareClickListener(ReferralShareFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.back_btn) {
			((FriendInvitationActivity) fragment.getActivity()).onBackPressed();
		} else if (viewId == R.id.link_icon_container) { //copy link to clipboard
			// Copies whatever the link text currently holds, then tracks the share under this
			// app's label.
			ClipboardManager clipboard = (ClipboardManager) fragment.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Link URL", fragment.linkText.getText());
			clipboard.setPrimaryClip(clip);
			fragment.trackShareLink(AppUtils.getAppLabel(fragment.getActivity()));
		}
	}
}
