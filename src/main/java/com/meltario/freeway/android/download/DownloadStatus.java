package com.meltario.freeway.android.download;

/**
 * State of an app download, reported to the InstallListener with each change.
 */
public enum DownloadStatus {
    NOT_STARTED,
    ALREADY_INSTALLED,
    ALREADY_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    FAILED
}
