/*
 * Forwards download progress for a sponsored app install into AppInstallDialogManager. Each update
 * records progress with the download tracker and stores the progress and status on the manager's
 * download info. It then moves the manager's pending task to 100 ms out, so rapid updates collapse
 * into one run once they pause. A failed download calls the manager's onInstalling with the
 * meltario store.
 */
package com.meltario.freeway.android;

import com.meltario.freeway.android.download.DownloadProgress;
import com.meltario.freeway.android.download.DownloadStatus;
import com.meltario.freeway.android.download.InstallListener;
import com.meltario.freeway.android.util.FreewayTypes;

class StatusListener implements InstallListener {
    final AppInstallDialogManager dialogManager;

    @Override
    public void onStatusChanged(DownloadProgress progress, DownloadStatus status) {
        if (this.dialogManager.downloadInfo != null) {
            SponsoredAppDownloadTracker.getInstance()
                    .recordDownloadProgress(progress.downloadedBytes, progress.totalBytes, this.dialogManager.downloadInfo.getDescription(),
                            this.dialogManager.downloadInfo.getStatus(), this.dialogManager.downloadInfo.getReceiptData());
            this.dialogManager.downloadInfo.setTransaction(progress);
            this.dialogManager.downloadInfo.setRewardType(status);
            // Removing before posting keeps at most one pending run queued.
            this.dialogManager.handler.removeCallbacks(this.dialogManager.pendingTask);
            this.dialogManager.handler.postDelayed(this.dialogManager.pendingTask, 100);
        }
        // This check runs even when downloadInfo is null.
        if (status == DownloadStatus.FAILED) {
            this.dialogManager.onInstalling(FreewayTypes.AppStore.meltario);
        }
    }

    StatusListener(AppInstallDialogManager appInstallDialogManager) {
        this.dialogManager = appInstallDialogManager;
    }


}
