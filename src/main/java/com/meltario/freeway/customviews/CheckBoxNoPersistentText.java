package com.meltario.freeway.customviews;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * This custom View is to prevent persistent save and restore of CheckBox text in the instance
 * saved state.
 */

public class CheckBoxNoPersistentText extends AppCompatCheckBox {

    public CheckBoxNoPersistentText(final Context context) {
        super(context);
    }

    public CheckBoxNoPersistentText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxNoPersistentText(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Records the text currently set, then restores the state then sets the recorded text.
     */
    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The text is read before super restores state. The text set after inflation then wins
        // over the copy saved in the instance state.
        CharSequence text = getText();
        super.onRestoreInstanceState(state);
        setText(text);
    }

}
