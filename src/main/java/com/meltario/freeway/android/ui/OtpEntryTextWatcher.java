package com.meltario.freeway.android.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watcher of the first OTP field: a typed digit moves focus to the second field.
 */
class OtpEntryTextWatcher implements TextWatcher {

    final VerificationActivity activity;

    OtpEntryTextWatcher(VerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (text.toString().length() > 0) {
            activity.otp2EditText.requestFocus();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
