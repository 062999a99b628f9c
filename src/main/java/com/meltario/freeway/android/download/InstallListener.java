package com.meltario.freeway.android.download;

/**
 * Gets the status and progress of an app download started by AppDownloader. Called on the
 * download thread.
 */
public interface InstallListener {
    void onStatusChanged(DownloadProgress progress, DownloadStatus status);
}
