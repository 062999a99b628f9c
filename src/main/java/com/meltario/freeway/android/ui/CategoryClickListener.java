/*
 * Routes clicks from several controls of a FreewayCategoryActivity by view id, reading and
 * changing that activity's fields directly instead of calling methods on it. The category dropdown
 * and the search button do nothing while searchActive is set. The right-pane button and the fader
 * both keep the fader's visibility and rightPaneShowing in step with each movePane call on the
 * flyout container.
 */
package com.meltario.freeway.android.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.meltario.freeway.android.ui.everything.FlyoutContainerLayout;

import com.meltario.freeway.android.R;

class CategoryClickListener implements View.OnClickListener {

	final FreewayCategoryActivity activity;
	
	CategoryClickListener(FreewayCategoryActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.ll_category) { // show category list
            if (activity.searchActive) return;
            activity.categoryDropdown.show();
		}
		else if (id == R.id.invite_friend_icon) { // start activity
            Intent intent = new Intent(activity, FriendInvitationActivity.class);
			activity.startActivity(intent);
		}
		else if (id == R.id.btn_right) { // open slider
			// The fader and rightPaneShowing flip here, while movePane opens the pane from CLOSED
			// or closes it from an opened state.
			if (!activity.rightPaneShowing) {
				activity.fader.setVisibility(View.VISIBLE);
				activity.rightPaneShowing = true; 
			} else {
				activity.fader.setVisibility(View.GONE);
				activity.rightPaneShowing = false; 
			}
			activity.flyoutContainer.movePane(FlyoutContainerLayout.PaneMove.MOVE_RIGHT_PANE);
		}
		else if (id == R.id.btn_search) {
			if (activity.searchActive) return;
			// The first press shows and focuses the field before asking for the soft keyboard,
			// then swaps the icon to a cross; a press while it is visible hands the reset to
			// resetSearchAfterDelay.
			if (activity.searchEditText.getVisibility() == View.GONE) {
				activity.searchEditText.setVisibility(View.VISIBLE);
                activity.searchEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(activity.searchEditText,InputMethodManager.SHOW_IMPLICIT);
                activity.searchButton.setImageResource(R.drawable.cross_icon);
            } else if (activity.searchEditText.getVisibility() == View.VISIBLE) {
				activity.resetSearchAfterDelay();
			}
		}
		else if (id == R.id.fader){
			// Tapping the fader closes whichever pane is fully open; in CLOSED or mid-animation
			// states nothing changes.
			if (activity.flyoutContainer != null) {
				FlyoutContainerLayout.FlyoutState state = activity.flyoutContainer.getFlyoutState();
				if ( state == FlyoutContainerLayout.FlyoutState.LEFT_PANE_OPENED) {
					activity.fader.setVisibility(View.GONE);
					activity.rightPaneShowing = false;
					activity.flyoutContainer.movePane(FlyoutContainerLayout.PaneMove.MOVE_LEFT_PANE);
				}
				else if (state == FlyoutContainerLayout.FlyoutState.RIGHT_PANE_OPENED) {
					activity.fader.setVisibility(View.GONE);
					activity.rightPaneShowing = false;
					activity.flyoutContainer.movePane(FlyoutContainerLayout.PaneMove.MOVE_RIGHT_PANE);
				}
			}
		}
	}
}
