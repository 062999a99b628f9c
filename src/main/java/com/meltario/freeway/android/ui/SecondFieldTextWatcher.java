/*
 * Works like FirstFieldTextWatcher, one field later. Text in the watched field moves focus on to
 * otp4EditText. Emptying it returns focus to otp2EditText.
 */
package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

class SecondFieldTextWatcher implements TextWatcher {

    final VerificationActivity activity;

    SecondFieldTextWatcher(VerificationActivity activity){
        this.activity = activity;
    }


    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (text.toString().length() > 0)
            activity.otp4EditText.requestFocus();
        else {
            activity.otp2EditText.requestFocus();
            // The cursor goes after otp2's last character, so a further backspace keeps deleting
            // from its end.
            activity.otp2EditText.setSelection(activity.otp2EditText.getText().toString().length());
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public void afterTextChanged(Editable s) {
    }
}
