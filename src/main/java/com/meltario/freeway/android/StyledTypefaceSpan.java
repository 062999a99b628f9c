/*
 * Applies the given Typeface to the paint both when drawing and when measuring, so measured widths
 * match the drawn glyphs.
 */
package com.meltario.freeway.android;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 *  Custom TypfaceSpan class where type face is passed as parameter to constructor
 *
 */
public class StyledTypefaceSpan extends TypefaceSpan {
  private final Typeface newType;

  public StyledTypefaceSpan(String family, Typeface type) {
    super(family);
    newType = type;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    applyTypeface(ds, newType);
  }

  @Override
  public void updateMeasureState(TextPaint paint) {
    applyTypeface(paint, newType);
  }

  private static void applyTypeface(Paint paint, Typeface tf) {
    int oldStyle;
    Typeface old = paint.getTypeface();
    if (old == null) {
      oldStyle = 0;
    } else {
      oldStyle = old.getStyle();
    }

    // Style bits the old typeface had but the new one lacks are faked. Old BOLD_ITALIC over a
    // normal face gives fake bold and a -0.25 skew; old BOLD over a bold face fakes nothing.
    int fake = oldStyle & ~tf.getStyle();
    if ((fake & Typeface.BOLD) != 0) {
      paint.setFakeBoldText(true);
    }

    if ((fake & Typeface.ITALIC) != 0) {
      paint.setTextSkewX(-0.25f);
    }
    paint.setTypeface(tf);
  }
}
