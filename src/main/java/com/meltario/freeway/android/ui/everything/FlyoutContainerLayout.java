package com.meltario.freeway.android.ui.everything;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout which slides its content view horizontally to reveal a side menu pane.
 * The position of the content is measured horizontally as offset.
 *
 */
public class FlyoutContainerLayout extends LinearLayout {
	
	/** The possible states of the side menu **/
	public enum FlyoutState {
        LEFT_PANE_OPENED,
		RIGHT_PANE_OPENED,
		CLOSED,
		OPENING_RIGHT_PANE,
		CLOSING_RIGHT_PANE,
        OPENING_LEFT_PANE,
        CLOSING_LEFT_PANE,
	}

    public enum PaneMove {
        MOVE_LEFT_PANE,
        MOVE_RIGHT_PANE,
    }
	
	public interface FlyoutStateListener {
		void onStateChanged(FlyoutState flyoutState);
	}
	
	/** List of listeners listening for state changes on the side menu **/
	private List<FlyoutStateListener> stateListeners = new ArrayList<FlyoutStateListener>();
	
	/** The side menu, expected as the first child of this layout **/
	private View menuView;
	/** The content view, expected as the second child of this layout **/
	private View contentView;

	/** The current horizontal offset of the content view **/
	private int contentOffset = 0;
	/** The current flyout state **/
	private FlyoutState flyoutState = FlyoutState.CLOSED;
	
	/**
	 * Scroller only computes positions. ScrollRunnable polls it every 7 ms and moves the content
	 * view.
	 */
	protected Scroller scroller = new Scroller(getContext(), new AccelerateDecelerateInterpolator());
	protected Runnable scrollRunnable = new ScrollRunnable();
	/**
	 * The Handler binds to the constructing thread's looper, so scroll ticks run on that thread.
	 */
	protected Handler handler = new Handler();
	
	public FlyoutState getFlyoutState() {
		return flyoutState;
	}


	/** Constructor **/
	public FlyoutContainerLayout(Context context) {
		super(context);
		init(context);
	}
	
	@SuppressLint("NewApi")
	public FlyoutContainerLayout(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FlyoutContainerLayout(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		
	}
	
	/** Picks up the menu and content children and hides the menu **/
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Child order is fixed: index 0 is the menu and index 1 is the content. The layout needs
		// at least two children, or the calls below hit a null view.
		menuView = getChildAt(0);
		contentView = getChildAt(1);

		menuView.setVisibility(GONE);
	}
	
	/** When this gets laid out, we want to make sure the content and menu views are positioned properly **/
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		//we can't do this in onAttachedToWindow since the widths
		//are not available.
		if (changed) {
			updateLayoutSizes();
		}

        // The menu starts 130 px right of the left edge, and updateLayoutSizes makes it width
        // minus 130, so it fills the rest. For example, a 720 px layout gives a 590 px menu from
        // x=130.
        menuView.layout(l + 130 ,t, r, b);
        // A positive contentOffset shifts the content left, which reveals the right pane. A
        // negative offset shifts it right.
        contentView.layout(l - contentOffset,t, r-contentOffset, b);
	}

	public void setStateListener(FlyoutStateListener listener) {
		// Duplicate registrations are ignored, so each listener is notified once per change.
		if (!stateListeners.contains(listener))
			stateListeners.add(listener);
	}
	
	public void removeStateListener(FlyoutStateListener listener) {
		stateListeners.remove(listener);
	}

    /**
     * Only CLOSED and the two opened states start a scroll. In transition states dir is ignored,
     * but the polling runnable is still posted.
     */
    public void movePane(PaneMove dir){

        switch (flyoutState){
            case CLOSED:
                switch(dir){
                    case MOVE_LEFT_PANE:
                        setFlyoutState(FlyoutState.OPENING_LEFT_PANE);
                        // The left pane opens by scrolling to minus the menu width, which slides
                        // the content right. The menu's visibility is left unchanged.
                        scroller.startScroll(0, 0, -getMenuWidth(), 0, 300);
                        break;
                    case MOVE_RIGHT_PANE:
                        setFlyoutState(FlyoutState.OPENING_RIGHT_PANE);
                        // The menu is made visible before the slide, so it is drawn as the content
                        // uncovers it.
                        menuView.setVisibility(VISIBLE);
                        scroller.startScroll(0, 0, getMenuWidth(), 0, 300);
                        break;
                }
                break;
            case LEFT_PANE_OPENED:
            case RIGHT_PANE_OPENED:
                switch(dir){
                    case MOVE_LEFT_PANE:
                        setFlyoutState(FlyoutState.CLOSING_LEFT_PANE);
                        // Closing scrolls from the current offset back to 0 over 300 ms, whichever
                        // side is open.
                        scroller.startScroll(contentOffset, 0,(0-contentOffset), 0, 300);
                        break;
                    case MOVE_RIGHT_PANE:
                        setFlyoutState(FlyoutState.CLOSING_RIGHT_PANE);
                        scroller.startScroll(contentOffset, 0,(0-contentOffset), 0, 300);
                        break;
                }
                break;
        }

        // This starts the polling loop. Each tick reposts itself until the scroller reports it is
        // done.
        handler.postDelayed(scrollRunnable, 7);
        invalidate();
    }
	
	private int getMenuWidth() {
		// This reads the layout params width set by updateLayoutSizes, not the measured width.
		return menuView.getLayoutParams().width;
	}
	
	private void updateLayoutSizes() {
		// Sizes are written straight into the layout params and take effect on the next measure.
		contentView.getLayoutParams().height = this.getHeight();
        contentView.getLayoutParams().width = this.getWidth();

		menuView.getLayoutParams().width = this.getWidth()-130;
		menuView.getLayoutParams().height = this.getHeight();
	}
	
	private void updateScroll(boolean scrollList) {
		// The content moves by the change since the last tick, not to an absolute position. For
		// example, going from offset 100 to currX 160 shifts it 60 px left.
		int newOffest = scroller.getCurrX();

		contentView.offsetLeftAndRight(-(newOffest-contentOffset));
		contentOffset = newOffest;
		invalidate();

		// When computeScrollOffset returns false, this last tick has already applied the end
		// position before onScrollFinished runs.
		if (scrollList)
			handler.postDelayed(scrollRunnable, 7);
		else
			onScrollFinished();
	}
	
	protected class ScrollRunnable implements Runnable {

		@Override
		public void run() {
			updateScroll(scroller.computeScrollOffset());
		}
	}
	
	/**
	 * Turns a transition state into its end state. Any other state is left as it is.
	 */
	private void onScrollFinished() {
		switch (flyoutState) {
		case OPENING_RIGHT_PANE:
			setFlyoutState(FlyoutState.RIGHT_PANE_OPENED);
			break;
        case OPENING_LEFT_PANE:
            setFlyoutState(FlyoutState.LEFT_PANE_OPENED);
            break;
		case CLOSING_RIGHT_PANE:
			setFlyoutState(FlyoutState.CLOSED);
			// The menu is hidden again only after a right-pane close completes.
			menuView.setVisibility(GONE);
			break;
        case CLOSING_LEFT_PANE:
            setFlyoutState(FlyoutState.CLOSED);
            break;
		}
	}
	
	/**
	 * Listeners are called synchronously on every change, including transitional states.
	 */
	private void setFlyoutState(FlyoutState flyoutState) {
		this.flyoutState = flyoutState;
		
		if (!stateListeners.isEmpty()) {
			for (FlyoutStateListener listener : stateListeners) {
				listener.onStateChanged(flyoutState);
			}
		}
	}
}
