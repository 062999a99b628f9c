/*
 * Moves focus between the OTP fields as the watched field changes. Any text in it sends focus on
 * to otp3EditText. Clearing it sends focus back to otp1EditText.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

class FirstFieldTextWatcher implements TextWatcher {

    final VerificationActivity activity;

    FirstFieldTextWatcher(VerificationActivity activity){
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if(text.toString().length() > 0)
            activity.otp3EditText.requestFocus();
        else {
            activity.otp1EditText.requestFocus();
            // Putting the cursor after otp1's last character means the next backspace deletes from
            // its end rather than from the start.
            activity.otp1EditText.setSelection(activity.otp1EditText.getText().toString().length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
