/*
 * Decides, on each touch of the VPN list, whether the scrolling parent may intercept the gesture.
 * The parent gets the gesture only when the list is already at the edge the finger moves toward,
 * or when the list is empty. The start and current Y values live in two owner fields shared across
 * events, and every event is still delivered to the view itself.
 */
package com.meltario.freeway.android.ui.settings;

import android.view.MotionEvent;
import android.view.View;

class ScrollTouchListener implements View.OnTouchListener {

    final BaseSettingsFragment owner;


    ScrollTouchListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                owner.touchStartY = event.getY();
                // On down, an empty list, or one whose first item is shown and sits at the top,
                // lets the parent intercept.
                if (owner.vpnListRecycler.getChildCount() != 0) {
                    if (owner.vpnListLayoutManager.findFirstVisibleItemPosition() == 0 && owner.vpnListRecycler.getChildAt(0).getTop() == 0) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // touchStartX holds the current Y despite its name. Start minus current is
                // positive when the finger moves up: for example, 500 - 420 = 80 means the list
                // would scroll toward its end.
                owner.touchStartX = event.getY();
                if (owner.touchStartY - owner.touchStartX > 0) {
                    // When moving up, the parent may intercept only if the last item is bound and
                    // its bottom fits within the list's height, that is, the list is already at
                    // its end.
                    if (owner.vpnListLayoutManager.findLastVisibleItemPosition() == owner.vpnListRecycler.getAdapter().getItemCount() - 1) {
                        if (owner.vpnListRecycler.getChildCount() == 0
                                || owner.vpnListRecycler.getChildAt(owner.vpnListRecycler.getChildCount() - 1).getBottom() <= owner.vpnListRecycler.getHeight()) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        } else {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    } else {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    // When moving down or not moving, the parent may intercept only when the first
                    // item is fully visible.
                    if (owner.vpnListLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Because true is returned for every event, the view's own touch handling is called
        // explicitly here.
        v.onTouchEvent(event);
        return true;
    }
}
