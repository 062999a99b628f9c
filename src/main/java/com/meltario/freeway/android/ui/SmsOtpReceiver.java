/*
 * Scans incoming SMS broadcasts for a one-time code and hands it to the launcher. Each PDU in the
 * "pdus" extra is decoded and lowercased. A body is accepted only if it contains both the app name
 * and the OTP validation word from resources. From the first such message, the receiver takes the
 * first four characters of the last space-separated word, calls onOtpReceived with autoLogin true,
 * and stops.
 */
package com.meltario.freeway.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;

import java.util.Locale;

/**
 * Broadcast receiver for receiving sms, and fetching otp
 */
class SmsOtpReceiver extends BroadcastReceiver {
    final BaseLauncherActivity launcher;
    SmsOtpReceiver(BaseLauncherActivity launcher){ this.launcher = launcher;}

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null){
            return;
        }

        Object[] pdus = (Object[])extras.get("pdus");
        if (pdus == null) {
            return;
        }

        int smsCount = pdus.length;
        if (smsCount <= 0) {
            return;
        }

        for (int i = 0; i < smsCount; i++) {
            // Each PDU is decoded and checked on its own, so a message split over several PDUs is
            // matched part by part.
            SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[i]);
            if (msg == null) {
                continue;
            }
            String messageBody = msg.getMessageBody();
            if (TextUtils.isEmpty(messageBody)) {
                continue;
            }
            // Lowercasing the body and both resource strings with the same locale makes the match
            // case-insensitive.
            messageBody = messageBody.toLowerCase(Locale.getDefault());

            if (messageBody.contains(AppUtils.getStringResource(
                    R.string.app_name).toLowerCase(
                    Locale.getDefault()))
                    && messageBody.contains(AppUtils.getStringResource(
                    R.string.validation_word_for_otp_code_message).toLowerCase(
                    Locale.getDefault()))) {

                //find out OTP number from message
                String[] messageArray = messageBody.split(" ");
                if (messageArray != null && messageArray.length > 0) {

                    try {
                        String otpNumberStr = messageArray[messageArray.length - 1];
                        // Example: a body ending in "is 4821." gives "4821". A last word of "ab"
                        // throws StringIndexOutOfBoundsException, which is printed, and no code is
                        // delivered.
                        otpNumberStr = otpNumberStr.substring(0, 4);

                        launcher.onOtpReceived(otpNumberStr, true);

                    } catch (StringIndexOutOfBoundsException ex) {
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Returns after the first matching message even when extraction failed, so later
                // PDUs are not examined.
                return;
            }
        }
    }
}
