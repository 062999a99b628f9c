/*
 * Turns a tap on one of CustomDialog's views into a CustomDialogListener.onClick call with the
 * dialog's type, choosing the boolean by view id. DOWNLOAD gives true for the Freeway icon and
 * false for the Play icon. INTRO gives false for cancel and true for continue. PROGRESS, NEXTSTEP
 * and FINAL report true for their single button. Ids that do not match the type are ignored.
 */
package com.meltario.freeway.android;

import android.view.View;

import com.d.a.a.FileLogger;

class DialogClickListener implements View.OnClickListener {
    final CustomDialog owner;

    DialogClickListener(CustomDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(View v) {
        // The owner's listener is read on each tap, so a listener assigned later is used. While it
        // is null the tap is only logged.
        if (owner.listener == null) {
            FileLogger.logInfo(CustomDialog.LOG_TAG, "mCustomDialogListener is null so not able to send callback for click");
        } else {
            int id = v.getId();

            if (owner.dialogType.toString().equalsIgnoreCase(CustomDialog.DialogType.DOWNLOAD.name())) {
                if (id == R.id.google_play_download_icon) {
                    owner.listener.onClick(false, CustomDialog.DialogType.DOWNLOAD);
                } else if (id == R.id.freeway_download_icon) {
                    owner.listener.onClick(true, CustomDialog.DialogType.DOWNLOAD);
                }

            } else if (owner.dialogType.toString().equalsIgnoreCase(CustomDialog.DialogType.PROGRESS.name())) {
                if (id == R.id.cancel_button_text) {
                    owner.listener.onClick(true, CustomDialog.DialogType.PROGRESS);
                }

            } else if (owner.dialogType.toString().equalsIgnoreCase(CustomDialog.DialogType.INTRO.name())) {
                if (id == R.id.cancel_button_text) {
                    owner.listener.onClick(false, CustomDialog.DialogType.INTRO);
                } else if (id == R.id.continue_button_text) {
                    owner.listener.onClick(true, CustomDialog.DialogType.INTRO);
                }

            } else if (owner.dialogType.toString().equalsIgnoreCase(CustomDialog.DialogType.NEXTSTEP.name())) {
                if (id == R.id.cancel_button_text) {
                    owner.listener.onClick(true, CustomDialog.DialogType.NEXTSTEP);
                }

            } else if (owner.dialogType.toString().equalsIgnoreCase(CustomDialog.DialogType.FINAL.name())) {
                if (id == R.id.continue_button_text) {
                    owner.listener.onClick(true, CustomDialog.DialogType.FINAL);
                }
            }
        }
    }
}
