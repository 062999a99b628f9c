/*
 * Clickable text span with a switchable underline; a click calls the owner's authenticate with the
 * stored context and true.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

class UnderlineClickableSpan extends ClickableSpan {

    final boolean underlined;
    final Context context;
    final AuthenticateFragment owner;


    UnderlineClickableSpan(AuthenticateFragment fragment, boolean isUnderlined, Context context) {

        owner = fragment;
        underlined = isUnderlined;
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the default link style first, and the flag then overrides only the
        // underline.
        super.updateDrawState(ds);
        ds.setUnderlineText(underlined);
    }

    @Override
    public void onClick(View widget) {
        owner.authenticate(context, true);
    }
}
