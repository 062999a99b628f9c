/*
 * Renders a balance string into the fragment's earned-points row, one view per character followed
 * by the unit label. It hides the row and its info text when the balance is empty or not positive,
 * or when the fragment has no activity yet.
 */
package com.meltario.freeway.android.ui.fragments;

import android.text.TextUtils;
import android.view.View;

// Shows the earned balance digit by digit, or hides it when there is none.
class EarnedPointsUpdater implements Runnable {
	final FriendInviteEarnFragment fragment;
	final String points;

	EarnedPointsUpdater(final FriendInviteEarnFragment fragment, final String points) {
		this.fragment = fragment;
		this.points = points;
	}

	@Override
	public void run() {
		// A non-numeric or beyond-int string makes parseInt throw before the activity check is
		// reached.
		if (!TextUtils.isEmpty(this.points) && Integer.parseInt(points) > 0 &&
				fragment.activity != null) {
			this.fragment.programInfoText.setVisibility(View.VISIBLE);
			this.fragment.earnedPointContainer.setVisibility(View.VISIBLE);
			// Clearing first keeps repeated balance updates from stacking digits; "007" parses as
			// 7 and still shows three digit views.
			this.fragment.earnedPointContainer.removeAllViews();

			for (int digitCount = 0; digitCount < points.length(); ++digitCount) {
				String digit = points.substring(digitCount, digitCount + 1);
				fragment.addEarnedDigit(digit);
			}

			fragment.addUnitLabel();
		} else {
			this.fragment.programInfoText.setVisibility(View.GONE);
			this.fragment.earnedPointContainer.setVisibility(View.GONE);
		}

	}
}
