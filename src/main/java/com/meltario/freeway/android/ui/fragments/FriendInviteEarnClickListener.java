/*
 * Routes clicks from the earn screen by view id: the back button hands off to the host activity's
 * back handling, the share button asks it to show the keep-sharing share page, and other ids do
 * nothing.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.R;

class FriendInviteEarnClickListener implements View.OnClickListener {
	final FriendInviteEarnFragment fragment;

	FriendInviteEarnClickListener(FriendInviteEarnFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.back_btn) {
			// The cast requires the fragment to be hosted by a FriendInvitationActivity.
			FriendInvitationActivity act = (FriendInvitationActivity) this.fragment
					.getActivity();

			act.onBackPressed();
		} else if (id == R.id.share_link_button) {
			FriendInvitationActivity act = (FriendInvitationActivity) this.fragment
					.getActivity();

			act.showStep(
					FreewayTypes.ReferralPage.KEEP_SHARING_SHARE_PAGE, true);
		}

	}
}
