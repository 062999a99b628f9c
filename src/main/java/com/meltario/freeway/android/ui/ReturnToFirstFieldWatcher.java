/*
 * An OTP focus helper that reacts only when the watched field becomes empty. It then moves focus
 * back to otp3EditText with the cursor at the end of its text. Typing into the watched field moves
 * nothing.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ReturnToFirstFieldWatcher implements TextWatcher {

    final VerificationActivity activity;

    ReturnToFirstFieldWatcher(VerificationActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Length zero means the field was just cleared, for example by a backspace that deleted
        // its only character.
        if(text.toString().length() <= 0) {
            activity.otp3EditText.requestFocus();
            activity.otp3EditText.setSelection(activity.otp3EditText.getText().toString().length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
