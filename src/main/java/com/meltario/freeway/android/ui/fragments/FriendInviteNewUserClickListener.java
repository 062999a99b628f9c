/*
 * Routes clicks from the new-user referral screen by view id: back hands off to the host
 * activity's back handling, sign-up asks it to show the user info step, and other ids are ignored.
 */
package com.meltario.freeway.android.ui.fragments;

import android.view.View;

import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.R;

class FriendInviteNewUserClickListener implements View.OnClickListener {
	final FriendInviteNewUserFragment fragment;

	FriendInviteNewUserClickListener(FriendInviteNewUserFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.back_btn) {
			// Both branches cast the host, so the fragment must sit in a FriendInvitationActivity.
			FriendInvitationActivity act = (FriendInvitationActivity) this.fragment
					.getActivity();

			act.onBackPressed();
		} else if (id == R.id.sign_up_btn) {
			FriendInvitationActivity act = (FriendInvitationActivity) this.fragment
					.getActivity();

			act.showStep(FreewayTypes.ReferralPage.USER_INFO, true);
		}

	}
}
