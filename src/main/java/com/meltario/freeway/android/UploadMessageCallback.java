/*
 * Handles the upload timer's messages: a message with what 900 starts an upload unless one is
 * running. Returning false lets the Handler's own handleMessage run as well.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;

class UploadMessageCallback implements Handler.Callback {
    final EarnedBytesUploader owner;

    UploadMessageCallback(EarnedBytesUploader owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 900: {
                if (owner.uploading == false) {
                    owner.uploading = true;
                    owner.uploadEarnedBytes();
                }
            }
            break;
        }
        return false;
    }
}
