/*
 * One click listener, dispatching on view id, shared by the submit button and the resend-OTP text.
 * Submit joins the four OTP fields in order and passes the code to onOtpReceived with autoLogin
 * false, but only when none of them is empty; otherwise it shows the enter-OTP toast. Resend
 * delegates to resendOtp, and clicks on any other view do nothing.
 */
package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.Toast;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppUtils;

/**
 * Click listener for the OTP submit button and the resend OTP text
 */
class VerifyButtonListener implements View.OnClickListener {
    final VerificationActivity activity;

    VerifyButtonListener(VerificationActivity activity) {
        this.activity = activity;
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_submit) {
            // Example: fields "1", "2", "3" and "" show the toast, while "1", "2", "3", "4" submit
            // "1234". A field holding only a space counts as filled.
            if (activity.otp1EditText.getText().toString().equalsIgnoreCase("")
                    || activity.otp2EditText.getText().toString().equalsIgnoreCase("")
                    || activity.otp3EditText.getText().toString().equalsIgnoreCase("")
                    || activity.otp4EditText.getText().toString().equalsIgnoreCase("")) {
                AppUtils.showToastResId(R.string.enter_otp, Toast.LENGTH_SHORT, false);
            } else {
                activity.onOtpReceived(activity.otp1EditText.getText().toString()
                        + activity.otp2EditText.getText().toString() + activity.otp3EditText.getText().toString()
                        + activity.otp4EditText.getText().toString(), false);
            }
        } else if (id == R.id.resend_otp_text_view) {
            activity.resendOtp();
        }
    }
}
