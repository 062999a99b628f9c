/*
 * Worker thread for one AppDownloader. It closes any earlier connection, reads the stored request,
 * and finishes with ALREADY_INSTALLED, ALREADY_DOWNLOADED or an HTTP download, in that order of
 * checks.
 */
package com.meltario.freeway.android.download;

import android.content.Context;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;

class DownloadThread extends Thread {
    final AppDownloader installer;

    DownloadThread(AppDownloader installer) {
        this.installer = installer;
    }

    @Override
    public void run() {
        // Closes any connection left from earlier but keeps the finished apk, so the
        // already-downloaded check below can still find it.
        installer.cancelDownload(false);

        // Read once so later changes to the downloader's fields do not affect this run.
        final String appPackageName = installer.packageName;
        final String appDownloadUrl = installer.downloadUrl;
        final Context appContext  = installer.context;

        if (TextUtils.isEmpty(appPackageName) || TextUtils.isEmpty(appDownloadUrl) || appContext == null) {
            FileLogger.logInfo(AppDownloader.logTag, "Could not start installation => appPackageName: " + appPackageName +
                    " appDownloadUrl: " + appDownloadUrl + " appContext available: " + (appContext != null));
            return;
        }

        // The installed check comes first, so an installed app reports ALREADY_INSTALLED even if
        // its apk is also on disk.
        if (AppUtils.isPackageInstalled(appContext, appPackageName)) {
            FileLogger.logInfo(AppDownloader.logTag, "App with package name [" + appPackageName + "] is already installed so no need to start installation.");
            installer.setStatus(DownloadStatus.ALREADY_INSTALLED);
            return;
        }

        if (installer.isAlreadyDownloaded(appPackageName)) {
            FileLogger.logInfo(AppDownloader.logTag, "App with package name [" + appPackageName + "] is already downloaded.");
            installer.setStatus(DownloadStatus.ALREADY_DOWNLOADED);
            return;
        }

        installer.startHttpDownload(appDownloadUrl);
    }
}
