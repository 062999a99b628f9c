/*
 * Single-digit counter that rolls from the digit shown to a new one. It stacks two TextViews
 * inflated from digit_text_view. setDigit writes the new value into nextView and, over 250 ms,
 * slides currentView up while nextView slides in from below. DigitAnimatorListener then copies the
 * value into currentView and moves it back into place.
 */
package com.meltario.freeway.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.R;

public class CounterTextView extends FrameLayout {
    TextView currentView;
    private TextView nextView;

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.digit_text_view, this);
        currentView = (TextView) this.getRootView().findViewById(R.id.currentTextView);
        nextView = (TextView) this.getRootView().findViewById(R.id.nextTextView);
        currentView.setTypeface(Fonts.fontLight);
        nextView.setTypeface(Fonts.fontLight);
        // Before layout, getHeight() is 0, so this starts nextView with no offset; setDigit sets
        // its real offset on each change.
        nextView.setTranslationY(getHeight());
        // Gives currentView an initial "0", so setDigit always has a number to parse.
        setDigit(0);
    }

    public CounterTextView(Context context) {
        super(context);
        initViews(context);
    }

    public void setDigit(final int digit) {


        // An empty currentView takes the digit directly, so the parse below finds it equal and no
        // animation runs.
        if (currentView.getText() == null || currentView.getText().length() == 0) {
            currentView.setText(String.valueOf(digit));
        }
        final int currentDigit = Integer.parseInt(currentView.getText().toString());
        // Only a change animates. With "3" shown, setDigit(3) does nothing, while setDigit(7)
        // rolls the 3 out and the 7 in.
        if (currentDigit != digit) {
            nextView.setText(String.valueOf(digit));
            /**
             * Animate the transforms for 250 milliseconds
             */
            currentView.animate().translationY(-getHeight())
                    .setDuration(250).start();
            nextView.setTranslationY(nextView.getHeight());
            nextView.animate().translationY(0).setDuration(250)
                    .setListener(new DigitAnimatorListener(this, digit)).start();

        }

    }


}
