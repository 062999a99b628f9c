/*
 * Turns handler message 900 into a finished request by calling onRequestFinished with status 200.
 */
package com.meltario.freeway.android.ui;

import android.os.Handler;
import android.os.Message;

class RequestAnAppHandlerCallback implements Handler.Callback {

    final RequestAnAppActivity activity;

    RequestAnAppHandlerCallback(RequestAnAppActivity activity) {
        this.activity = activity;
    }

    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case 900:
                activity.onRequestFinished(200);
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, and message codes
        // other than 900 are ignored.
        return false;
    }

}
