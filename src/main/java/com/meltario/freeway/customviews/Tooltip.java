/*
 * Shows a speech-bubble tooltip in a translucent Dialog: an arrow view points at a screen
 * location, and a content layout holds the caller's view. Callers configure it through chained
 * setters. setArrowPosition recomputes the anchor point from any stored anchor view, so it and
 * setAnchorView can come in either order. Then show adds the content view and opens the dialog.
 * Each global layout of the root view runs positionTooltip through LayoutListener, which places
 * the arrow on the anchor point and keeps the bubble beside it within the screen margins.
 */
package com.meltario.freeway.customviews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

import java.util.ArrayList;
import java.util.List;

public class Tooltip {
    // Arrow positions: 0 = top, 1 = bottom, 2 = left, 3 = right

    Context context;
    /**
     * Created once in initView and kept for the tooltip's whole life; dismiss hides it and show
     * opens it again.
     */
    Dialog dialog;

    /**
     * *** ATTRIBUTES ***
     */
    int[] anchorLocation;
    /**
     * One of the codes 0 to 3 listed above; setArrowPosition maps any other value to 1.
     */
    private int arrowPosition;
    /**
     * Last color passed to setBubbleColor, applied again whenever setArrowPosition replaces the
     * content background.
     */
    private int bubbleColor;
    boolean outsideTouchable;
    /**
     * Left and right margins in pixels, 10dp by default. positionTooltip uses them to keep the
     * bubble inside the screen.
     */
    private int marginStart;
    private int marginEnd;
    /**
     * Full-screen layer behind the bubble; it receives the outside touch listener and the outer
     * background color.
     */
    private RelativeLayout outsideBackground;
    private LinearLayout contentLayout;
    private ImageView arrowView;


    /**
     * *** ANIMATION ***
     */
    private AnimatorSet showAnimatorSet;
    /**
     * Its running state stops playHideAnimations from starting a second hide.
     */
    private AnimatorSet hideAnimatorSet;
    /**
     * Both lists start empty. Animators placed in them are played together; an empty list means no
     * animation.
     */
    private List<Animator> showAnimators;
    private List<Animator> hideAnimators;
    private View contentView;
    /**
     * Kept so that setArrowPosition can recompute the anchor point for a new arrow side.
     */
    private View anchorView = null;

    ShowCallback showCallback;
    DismissCallback dismissCallback;
    /**
     * One shared instance that setOutsideTouchable attaches to outsideBackground or removes from
     * it.
     */
    final View.OnTouchListener touchListener = new DialogTouchListener(this);


    /**
     * *** CONSTRUCTOR ***
     */
    public Tooltip(Context context) {
        // context must be an Activity, because initView and isFullscreen cast it.
        initView(context);
    }

    // initialize views, animator lists and defaults
    private void initView(Context context) {
        this.context = context;
        View rootView
                = ((Activity) context).getLayoutInflater()
                .inflate(R.layout.custom_tooltio_layout_dialog, null);

        // Positioning needs measured sizes, so it is redone after every layout rather than once
        // here.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));

        outsideBackground = (RelativeLayout) rootView.findViewById(R.id.rlOutsideBackground);
        // Uses outsideBackground, so it must come after the lookup above.
        setOutsideTouchable(true);

        arrowView = (ImageView) rootView.findViewById(R.id.ivTriangle);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.llContent);

        // The theme follows the activity: fullscreen when the activity window has FLAG_FULLSCREEN,
        // so the coordinates agree with the status bar handling in positionTooltip.
        dialog = new Dialog(context,
                isFullscreen() ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(rootView);
        dialog.setOnDismissListener(new DismissListener(this));
        dialog.setOnShowListener(new DialogShowListener(this));

        showAnimatorSet = new AnimatorSet();
        hideAnimatorSet = new AnimatorSet();
        showAnimators = new ArrayList<>();
        hideAnimators = new ArrayList<>();


        marginStart = (int) context.getResources().getDimensionPixelOffset(
                R.dimen.dp_size_10
        );
        marginEnd = (int) context.getResources().getDimensionPixelOffset(
                R.dimen.dp_size_10
        );

        // Runs last because its setters use arrowView, contentLayout and the margins set above.
        setDefaults();


    }

    private void setDefaults() {
        // Defaults are anchor (0, 0), arrow code 1, outside touches handled, outer background 0
        // (fully transparent ARGB), a blue bubble, wrap-content width and 10dp side margins.
        setAnchorLocation(new int[]{0, 0})
        .setArrowPosition(1)
        .setOutsideTouchable(true)
        .setOuterBackgroundColor(0)
        .setBubbleColor(Color.BLUE)
        .setFullWidth(false)
        .setMargins(marginStart, marginEnd);


    }

    /**
     * A null view is ignored and any earlier content view is kept.
     */
    public Tooltip setContentView(View contentView) {
        if (contentView != null) {
            this.contentView = contentView;
        }
        return this;
    }


    public Tooltip setAnchorLocation(int[] anchorLocation) {
        this.anchorLocation = anchorLocation;
        return this;
    }

    /**
     * Turns the anchor's on-screen top-left corner into the point the arrow should touch, chosen
     * by arrowPosition. An 80x40 anchor at (100, 200) gives (140, 240) for code 1 and (100, 220)
     * for code 2. The anchor must already be laid out; otherwise its size is 0 and the point stays
     * at its corner.
     */
    public Tooltip setAnchorView(View anchor) {
        if (anchor != null) {
            anchorView = anchor;
            int xy[] = new int[2];
            anchor.getLocationOnScreen(xy);

            switch (arrowPosition) {
                case 2: // left
                    xy[1] += anchor.getHeight() / 2;
                    break;

                case 3: // right
                    xy[0] += anchor.getWidth();
                    xy[1] += anchor.getHeight() / 2;
                    break;

                case 1: // bottom
                    xy[0] += anchor.getWidth() / 2;
                    xy[1] += anchor.getHeight();
                    break;

                case 0: // top
                    xy[0] += anchor.getWidth() / 2;
                    break;

                default:
                    break;
            }

            setAnchorLocation(xy);
        }

        return this;
    }


    public Tooltip setArrowPosition(int position) {
        // unknown positions fall back to bottom
        arrowPosition
                = (position == 1
                || position == 0
                || position == 2
                || position == 3)
                ? position
                : 1;

        // Each code selects its own triangle drawable. The value is already 0 to 3 here, so the
        // default branch never runs.
        switch (arrowPosition) {
            case 0:
                arrowView.setBackgroundResource(R.drawable.triangle_top);
                break;

            case 1:
                arrowView.setBackgroundResource(R.drawable.triangle_bottom);
                break;

            case 2:
                arrowView.setBackgroundResource(R.drawable.triangle_left);
                break;

            case 3:
                arrowView.setBackgroundResource(R.drawable.triangle_right);
                break;

            default:
                break;
        }

        // This replaces the content background drawable, which is why the bubble color is applied
        // again below.
        contentLayout.setBackgroundResource(R.drawable.round_corner_bg);

        // re-initialize arrow position
        if (anchorView != null) {
            // The anchor offset depends on the arrow side, so the point is recomputed from the
            // stored view.
            setAnchorView(anchorView);
        }

        // re-initialize shape color
        setBubbleColor(bubbleColor);

        return this;
    }


    /**
     * MATCH_PARENT stretches the bubble across its parent, less the margins; otherwise the bubble
     * wraps its content.
     */
    public Tooltip setFullWidth(boolean fullWidth) {
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.width = fullWidth
                ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        contentLayout.setLayoutParams(params);
        return this;
    }

    /**
     * Only the left and right margins are set; top and bottom become 0, and positionTooltip reads
     * those for vertical clamping. The cast requires contentLayout's parent to be a
     * RelativeLayout.
     */
    public Tooltip setMargins(int marginStart, int marginEnd) {
        RelativeLayout.LayoutParams params
                = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        int left = marginStart;
        int right = marginEnd;
        params.setMargins(left, 0, right, 0);
        contentLayout.setLayoutParams(params);
        return this;
    }


    /**
     * When false, outsideBackground has no touch listener at all.
     */
    public Tooltip setOutsideTouchable(boolean touchable) {
        outsideTouchable = touchable;

        if (touchable) {
            outsideBackground.setOnTouchListener(touchListener);
        } else {
            outsideBackground.setOnTouchListener(null);
        }
        return this;
    }

    public Tooltip setOuterBackgroundColor(int color) {
        outsideBackground.setBackgroundColor(color);
        return this;
    }


    /**
     * The arrow background must be a LayerDrawable whose shape_id layer is a RotateDrawable
     * wrapping a GradientDrawable, or the casts throw ClassCastException. The content background
     * must likewise be a GradientDrawable, and it takes the given color.
     */
    public Tooltip setBubbleColor(int color) {
        bubbleColor = color;

        GradientDrawable shape
                = (GradientDrawable)
                ((RotateDrawable) ((LayerDrawable) arrowView.getBackground())
                        .findDrawableByLayerId(R.id.shape_id)).getDrawable();

        if (shape != null) {
            shape.setColor(context.getResources().getColor(R.color.white));
        } else {
            AppUtils.showToast("shape is null", Toast.LENGTH_SHORT, true);
        }

        GradientDrawable contentBg
                = (GradientDrawable) contentLayout.getBackground();
        if (contentBg != null) {
            contentBg.setColor(color);
        }

        return this;
    }


    /**
     * Throws RuntimeException when no content view is set. Any earlier child is removed so the
     * layout holds only the current view, then the dialog opens and the show animators, if any,
     * start.
     */
    public Tooltip show() {
        if (dialog != null) {
            if (contentView == null) {
                throw new RuntimeException("setLayoutResourceId()");
            } else {
                if (contentLayout.getChildCount() > 0) {
                    contentLayout.removeAllViews();
                }
                contentLayout.addView(contentView);

                dialog.show();
                playShowAnimations();
            }
        }
        return this;
    }


    /**
     * Plays the show animators together, and only when the list holds at least one.
     */
    private void playShowAnimations() {
        if (showAnimatorSet != null
                && showAnimators != null
                && showAnimators.size() > 0) {
            showAnimatorSet.playTogether(showAnimators);
            showAnimatorSet.start();
        }
    }


    @SuppressLint("NewApi")
    final void playHideAnimations() {
        if (!hideAnimatorSet.isRunning()) {
            if (hideAnimatorSet != null
                    && hideAnimators != null
                    && hideAnimators.size() > 0) {
                hideAnimatorSet.playTogether(hideAnimators);
                hideAnimatorSet.start();
                hideAnimatorSet.addListener(new DismissAnimatorListener(this));
            } else {
                dialog.dismiss();
            }
        }
    }


    /**
     * Acts only while the dialog is showing, so calls on a hidden tooltip do nothing.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                playHideAnimations();
            }
        }
    }


    /**
     * Centres the arrow on anchorLocation and sets the bubble against the arrow's far edge. It
     * then slides the bubble along the other axis to keep it on screen. It relies on measured
     * sizes, which are 0 before the first layout.
     */
    void positionTooltip(int[] anchorLocation) {

        // Screen coordinates include the status bar, but a dialog that is not fullscreen starts
        // below it, so the bar height is subtracted.
        float statusBarHeight = isFullscreen() ? 0 : getStatusBarHeight();

        // align center for top and bottom arrows
        arrowView.setX(anchorLocation[0] - arrowView.getWidth() / 2);

        // align middle for left and right arrows
        arrowView.setY(
                anchorLocation[1]
                        - arrowView.getHeight() / 2
                        - statusBarHeight
        );

        // Code 0 puts the bubble's bottom on the arrow's top edge and 1 its top on the arrow's
        // bottom edge. Code 2 puts its right side on the arrow's left edge and 3 its left side on
        // the arrow's right edge. For code 1, with anchor y 240, a 20px arrow and a 60px status
        // bar: y = 240 - 10 - 60 + 20 = 190.
        switch (arrowPosition) {
            case 0:
                contentLayout.setY(
                        anchorLocation[1]
                                - contentLayout.getHeight()
                                - statusBarHeight
                                - arrowView.getHeight() / 2
                );
                break;

            case 1:
                contentLayout.setY(
                        anchorLocation[1]
                                - arrowView.getHeight() / 2
                                - statusBarHeight
                                + arrowView.getHeight()
                );
                break;

            case 2:
                contentLayout.setX(
                        anchorLocation[0]
                                - contentLayout.getWidth()
                                - arrowView.getWidth() / 2
                );
                break;

            case 3:
                contentLayout.setX(
                        anchorLocation[0]
                                + arrowView.getWidth() / 2 );
                break;
            default:
                break;
        }


        // Checks whether the content view is out of screen
        // if it is, then layout will be justified to fit on screen
        RelativeLayout.LayoutParams contentLayoutParams
                = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        switch (arrowPosition) {
            case 1:
            case 0:
                // Top and bottom bubbles are clamped horizontally around the arrow's centre x.
                int arrowX = (int) (arrowView.getX() + arrowView.getWidth() / 2);
                int contentWidth = contentLayout.getWidth();

                int spaceRight = getScreenWidth() - arrowX;
                // This works out to arrowX - leftMargin, the room left of the arrow, and the next
                // line leaves spaceRight as screen width - arrowX - rightMargin.
                int spaceLeft = getScreenWidth() - spaceRight - contentLayoutParams.leftMargin;
                spaceRight -= contentLayoutParams.rightMargin;

                // if pass, no offset is needed
                if (contentWidth / 2 <= spaceLeft && contentWidth / 2 <= spaceRight) {
                    // align center to anchor
                    contentLayout.setX(arrowX - contentWidth / 2);
                } else {
                    // When half the bubble does not fit on one side, it is pinned to the margin on
                    // the tighter side. Screen 1080, margins 30, arrowX 100, width 400: spaceLeft
                    // 70 < 200, so x = 30. With arrowX 540 both sides have 510, so x = 540 - 200 =
                    // 340.
                    if (spaceLeft <= spaceRight) {
                        // align with left margin
                        contentLayout.setX(contentLayoutParams.leftMargin);
                    } else {
                        // align with right margin
                        contentLayout.setX(
                                getScreenWidth()
                                        - (contentLayoutParams.rightMargin + contentWidth)
                        );
                    }
                }
                break;

            case 2:
            case 3:
                // Left and right bubbles are clamped vertically in the same way, using the top and
                // bottom margins, which setMargins leaves at 0.
                int arrowY = (int) (arrowView.getY() + arrowView.getHeight() / 2);
                int contentHeight = contentLayout.getHeight();

                int spaceBottom = getScreenHeight() - arrowY;
                int spaceTop = arrowY - contentLayoutParams.topMargin;
                spaceBottom -= contentLayoutParams.bottomMargin;

                // if pass, no offset is needed
                if (contentHeight / 2 <= spaceTop && contentHeight / 2 <= spaceBottom) {
                    // align center to anchor
                    contentLayout.setY(arrowY - contentHeight / 2);
                } else {
                    // With usable height 1800, arrowY 1750 and a 400px bubble, spaceBottom is 50 <
                    // 200 and spaceTop is larger, so y = 1800 - 400 = 1400 with zero margins.
                    if (spaceTop <= spaceBottom) {
                        // align with top margin
                        contentLayout.setY(contentLayoutParams.topMargin);
                    } else {
                        // align with bottom margin if it is in bottom
                        contentLayout.setY(
                                getScreenHeight()
                                        - (contentLayoutParams.topMargin + contentHeight)
                        );
                    }
                }
                break;

            default:
                break;
        }
    }


    private int getScreenWidth() {
        Resources res = context.getResources();
        return res.getDisplayMetrics().widthPixels;
    }


    /**
     * Display height minus the status bar unless fullscreen, matching the space that the y
     * positions are measured in.
     */
    private int getScreenHeight() {
        int verticalOffset = isFullscreen() ? 0 : getStatusBarHeight();
        Resources res = context.getResources();
        return res.getDisplayMetrics().heightPixels - verticalOffset;
    }


    /**
     * Looks up the platform status_bar_height dimension; getIdentifier returns 0 when it is
     * absent, which gives a height of 0.
     */
    private int getStatusBarHeight() {
        int res
                = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        return res > 0 ? context.getResources().getDimensionPixelSize(res) : 0;
    }


    /**
     * True only when the FLAG_FULLSCREEN bit is set on the activity window; it casts context to
     * Activity.
     */
    public boolean isFullscreen() {
        return (
                ((Activity) context).getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
                == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * DismissListener calls this callback each time the dialog is dismissed.
     */
    public Tooltip setDismissListener(DismissCallback callback) {
        dismissCallback = callback;
        return this;
    }


    /**
     * *** Interface ***
     */
    public interface ShowCallback {
        void onShow();
    }


    public interface DismissCallback {
        void onDismiss();
    }


}
