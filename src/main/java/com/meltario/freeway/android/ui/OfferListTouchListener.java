/*
 * Lets the offer list scroll inside a scrolling parent by deciding, on each touch event, whether
 * the parent may intercept. A press blocks the parent and a release frees it. A move frees it only
 * when the list already sits at the edge in the direction of the drag. The start Y is kept in the
 * activity between events, and every event is still passed to the list and consumed.
 */
package com.meltario.freeway.android.ui;

import android.view.MotionEvent;
import android.view.View;

class OfferListTouchListener implements View.OnTouchListener {
    final OffersAndRewardDetailActivity activity;


    OfferListTouchListener(OffersAndRewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    activity.touchDownY = event.getY();
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // touchDownX holds the current Y here, not an X value. The sign of start minus
                    // current picks the branch, so 300 - 250 = 50 takes the first one.
                    activity.touchDownX = event.getY();

                    if (activity.touchDownY - activity.touchDownX > 0.0) { // going down
                        // The bottom edge counts as reached when the list has no children, or when
                        // the last adapter item is visible and its bottom fits within the list
                        // height.
                        if (activity.offerListView.getChildCount() == 0 ||
                                ((activity.offerListView.getLastVisiblePosition() == activity.offerListView.getAdapter().getCount() - 1) &&
                                (activity.offerListView.getChildAt(activity.offerListView.getChildCount() - 1).getBottom() <= activity.offerListView.getHeight()))) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        } else {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    } else { // going up
                        // The list is at its top when the first item is shown and sits at offset 0.
                        if (activity.offerListView.getChildCount() == 0 ||
                                (activity.offerListView.getFirstVisiblePosition() == 0 && activity.offerListView.getChildAt(0).getTop() == 0)) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        } else {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }

                    break;
            }

            // Handle Listview touch events.
            v.onTouchEvent(event);

            return true;
    }
}
