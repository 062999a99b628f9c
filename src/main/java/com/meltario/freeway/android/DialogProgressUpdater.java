/*
 * Runnable that runs one check on a download shown in the progress dialog and decides whether the
 * checks should go on. It reads the record and dialog step from AppInstallDialogManager, refreshes
 * the dialog with the record, and on completion moves the flow to the final or intro dialog. Every
 * path ends with SponsoredAppDownloadTracker.setEnabled, passing true only while the download is
 * still running. So checking stops once the download finishes or fails, or once its state can't be
 * read.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.download.DownloadProgress;
import com.meltario.freeway.android.download.DownloadStatus;
import com.meltario.freeway.android.util.FreewayTypes;

class DialogProgressUpdater implements Runnable {

    final AppInstallDialogManager dialogController;

    DialogProgressUpdater(AppInstallDialogManager dialogController) {
        this.dialogController = dialogController;
    }

    @Override
    public void run() {
        PurchaseRecord runningDownloadInfo = dialogController.downloadInfo;

        if (runningDownloadInfo != null && dialogController.dialogStep == CustomDialog.DialogType.PROGRESS) {
            DownloadStatus status = runningDownloadInfo.getRewardType();
            DownloadProgress progress = runningDownloadInfo.getTransaction();
            if(status != null && progress != null) {
                // A dialog the user has closed ends the flow: startWatching is called on the
                // manager and further checks are disabled.
                if (!dialogController.isDialogShowing()) {
                    FileLogger.logInfo(AppInstallDialogManager.TAG, "dialog is dismissed so calling cancel downloading");
                    dialogController.startWatching();
                    SponsoredAppDownloadTracker.getInstance().setEnabled(false);
                } else {
                    int percentComplete = progress.percent;
                    dialogController.dialog.bindOffer(runningDownloadInfo);

                    boolean keepChecking = false;

                    // Finished means ALREADY_DOWNLOADED at any percent, or DOWNLOADED at exactly
                    // 100; for example DOWNLOADED at 99 falls through to the last branch and keeps
                    // checking.
                    if (status == DownloadStatus.ALREADY_DOWNLOADED || (percentComplete == 100 && status == DownloadStatus.DOWNLOADED)) {
                        // With permission to install unknown apps, the step leaves PROGRESS, the
                        // record is queued in pendingInstalls under its SKU, and the install
                        // watcher's listener is cleared; without that permission the INTRO dialog
                        // is shown instead.
                        if (AppUtils.canInstallUnknownApps(dialogController.activity)) {
                            dialogController.dialogStep = CustomDialog.DialogType.DOWNLOAD;
                            dialogController.dismissDialog();
                            // Only a fresh download gets the FINAL dialog; an already downloaded
                            // file is just queued.
                            if (status == DownloadStatus.DOWNLOADED) {
                                dialogController.showDialog(CustomDialog.DialogType.FINAL);
                            }
                            dialogController.pendingInstalls.put(dialogController.downloadInfo.getSku(), dialogController.downloadInfo);
                            dialogController.installWatcher.clearListener();
                        } else {
                            dialogController.showDialog(CustomDialog.DialogType.INTRO);
                        }
                    } else if  (status == DownloadStatus.FAILED) {
                        dialogController.dismissDialog();
                    } else {
                        keepChecking = true;
                    }
                    SponsoredAppDownloadTracker.getInstance().setEnabled(keepChecking);
                }
            } else {
                FileLogger.logInfo(AppInstallDialogManager.TAG, "Can not update progress. app installation state is null: " + (status == null)
                        + " , progress data is null: " + (progress == null));
                SponsoredAppDownloadTracker.getInstance().setEnabled(false);
            }
        } else {
            FileLogger.logInfo(AppInstallDialogManager.TAG, "Can not update progress. downloadInfo is null: " + (runningDownloadInfo == null)
                    + " , dialog type: " + dialogController.dialogStep);
            SponsoredAppDownloadTracker.getInstance().setEnabled(false);

        }
    }

}
