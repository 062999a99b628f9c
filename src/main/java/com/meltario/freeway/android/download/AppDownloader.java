/*
 * Downloads an app's apk over HTTP into the shared Download directory, reports each step to an
 * InstallListener, and can open the system installer for the result. startAppDownload resets all
 * state, validates its arguments, stores the url, package name, context and listener, then starts
 * a DownloadThread. That thread reads those fields, checks whether the app is installed or already
 * downloaded, and calls startHttpDownload. HttpFetcher then calls onResponse on the same thread.
 * onResponse streams the body into a temporary file and renames it to "<package>.apk" once the
 * byte count equals the Content-Length. Every outcome goes out through setStatus together with the
 * shared DownloadProgress object.
 */
package com.meltario.freeway.android.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.regex.Matcher;

/**
 * Downloads the apk file of an app from a given url into the public Download directory
 * and can launch the system installer for it.
 */
public class AppDownloader implements HttpFetcher.ResponseListener {

    /**
     * Package-private so DownloadThread logs under the same tag.
     */
    static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, AppDownloader.class.getSimpleName());

    /**
     * Ends with a slash, so file names are appended directly, e.g.
     * "<storage>/Download/com.example.apk".
     */
    private static final String downloadDir = Environment.getExternalStorageDirectory() + "/Download/";

    /**
     * Created lazily by startHttpDownload and set back to null after a finished write or a cancel,
     * so the next download opens a fresh connection.
     */
    private HttpFetcher fetcher;
    private InstallListener listener = null;
    /**
     * Replaced on every reset so byte counts never carry over from an earlier download; the same
     * instance is passed to every status callback.
     */
    private DownloadProgress progress = new DownloadProgress();
    private DownloadStatus status = DownloadStatus.NOT_STARTED;
    /**
     * These three fields are package-private because DownloadThread reads them when it starts;
     * they are set only after startAppDownload has validated them.
     */
    Context context = null;
    String packageName = null;
    String downloadUrl = null;


    public void setListener(InstallListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }
    
    /**
     * Deletes the finished apk only when the removed package matches the current download,
     * ignoring case; before any download packageName is null and nothing happens.
     */
    public void onPackageRemoved(String packageName){
        if (this.packageName != null && this.packageName.equalsIgnoreCase(packageName)) {
            deleteDownloadedFile(packageName);
        }
    }

    /**
     * Runs first in every startAppDownload call, so even a rejected call leaves no url, package,
     * context or listener from the previous one.
     */
    private void resetState(){
        FileLogger.logInfo(logTag,"Reset all instances to clear on going installation if any.");

        clearListener();
        progress = new DownloadProgress();
        status = DownloadStatus.NOT_STARTED;
        packageName = null;
        downloadUrl = null;
        context = null;
    }

    /**
     * Starts downloading the app from the given url on a worker thread.
     * @param appDownloadUrl download url for the app
     * @param appPackageName  Android app package name of the app.
     * @param context 	valid context.
     * @param listener 	This listener gets updates on the download status.
     * @return false if a parameter is missing or invalid, true otherwise.
     */
    public boolean startAppDownload(final String appDownloadUrl, final String appPackageName,
                                    final Context context, final InstallListener listener) {
        resetState();

        FileLogger.logInfo(logTag, "Called startDownloadForApp with params => downloadUrl: "+appDownloadUrl+
                " appPackageName: "+appPackageName+" context available: "+(context != null)+
                " instance available: "+(listener != null));

        // Rejects a url that is empty or does not match Patterns.WEB_URL, an empty package name, a
        // null context or a null listener; in that case no thread is started.
        if (!isValidUrl(appDownloadUrl) || TextUtils.isEmpty(appPackageName) || context == null || listener == null) {
            FileLogger.logInfo(logTag, "Can't start installation progress because of missing params: downloadUrl: "+appDownloadUrl+
                    " appPackageName: "+appPackageName+" context available: "+(context != null)+
                    " instance available: "+(listener != null));
            return false;
        }

        setListener(listener);

        this.downloadUrl = appDownloadUrl;
        this.packageName = appPackageName;
        // Puts the package name on the progress object so listeners can tell which app each update
        // belongs to.
        progress.setPackageName(appPackageName);
        this.context = context;

        // True only means the worker was started; the result of the download arrives later through
        // the listener.
        startWorker();
        return true;
    }

    /**
     * Relies on packageName and context from a successful startAppDownload and opens
     * "<package>.apk" from downloadDir, the name a completed download is renamed to.
     */
    public void launchInstaller() {

        String apkFileName = packageName + ".apk";
        Intent installIntent = new Intent(Intent.ACTION_VIEW);

        // From API 24 a content URI from FileProvider is used, with authority "<host app
        // package>.fileprovider" and read permission granted to the installer; earlier versions
        // get a plain file URI to the same path.
        if (Build.VERSION.SDK_INT >= 24){
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName()+ ".fileprovider", new File(downloadDir + apkFileName));
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else {
            installIntent.setDataAndType(Uri.parse("file:///" + downloadDir + apkFileName), "application/vnd.android.package-archive");
        }

        context.startActivity(installIntent);
    }

    public void cancelAppDownload() {
        cancelDownload(true);
    }

    /**
     * Closes the fetcher's connection and drops the fetcher; with deleteFile the finished
     * "<package>.apk" is removed, but a temporary partial file is not touched.
     */
    public void cancelDownload(boolean deleteFile) {
        FileLogger.logInfo(logTag, "cancelAppDownload called.");
        if (fetcher != null) {
            FileLogger.logInfo(logTag, "cancelAppDownload: close ongoing connection");
            fetcher.disconnect();
            fetcher = null;
        }
        if (deleteFile) {
            deleteDownloadedFile(packageName);
        }
    }

    private void startWorker() {
        DownloadThread downloadThread = new DownloadThread(this);
        downloadThread.start();
    }

    /**
     * A null or empty string returns false without running the matcher.
     */
    private boolean isValidUrl(final String urlPath) {
        Boolean result = false;
        if (!TextUtils.isEmpty(urlPath)) {
            Matcher matcher = Patterns.WEB_URL.matcher(urlPath);
            result = matcher.matches();
        }
        return result;
    }

    /**
     * mkdir creates only the last directory level, not missing parents.
     */
    private void ensureDownloadDir() {
        final File apkDir = new File(downloadDir);

        if (!apkDir.isDirectory()) {
            apkDir.mkdir();
        }
    }

    /**
     * A leftover temporary file means an earlier write never reached the rename step; it is
     * deleted and the result is false even if a final apk also exists. The result is true only
     * when no temporary file exists and "<package>.apk" does.
     */
    final boolean isAlreadyDownloaded(final String appPackageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(appPackageName)) {
            String tempFileName;
            String finalApkFileName;
            File tempApkFile;
            File finalApkFile;

            tempFileName = appPackageName + "-70656e64696e67.apk";
            tempApkFile = new File(downloadDir + tempFileName);

            if (tempApkFile.exists()) {
                FileLogger.logInfo(logTag, "App for appPackageName: " + appPackageName + " is not fully downloaded so deleting it.");
                tempApkFile.delete();
            } else {
                finalApkFileName = appPackageName + ".apk";
                finalApkFile = new File(downloadDir + finalApkFileName);
                if (finalApkFile.exists()) {
                    result = true;
                    FileLogger.logInfo(logTag, "App for appPackageName: " + appPackageName + " is already downloaded.");
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when the apk existed and File.delete succeeded; an empty name or a missing
     * file gives false.
     */
    private boolean deleteDownloadedFile(final String appPackageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(appPackageName)) {
            String finalApkFileName = appPackageName + ".apk";
            File finalApkFile = new File(downloadDir + finalApkFileName);
            if (finalApkFile.exists()) {
                result = finalApkFile.delete();
                FileLogger.logInfo(logTag, "Deletion for downloaded file: " + finalApkFileName + " for appPackageName: " + appPackageName + " " + (result ? "is succeeded." : "is failed"));
            } else {
                FileLogger.logInfo(logTag, "File: " + finalApkFileName + " for appPackageName: " + appPackageName + " does not exist.");
            }
        }
        return result;
    }

    /**
     * The existing fetcher is reused if present. fetch runs synchronously on the caller's thread,
     * the DownloadThread, and calls onResponse before it returns.
     */
    final void startHttpDownload(final String appDownloadUrl) {
        if (fetcher == null) {
            fetcher = new HttpFetcher();
        }
        fetcher.fetch(appDownloadUrl, "GET", this);
    }

    @Override
    public void onResponse(InputStream inputStream, int httpStatusCode, int contentLength) {
        FileLogger.logInfo(logTag, "responseData callback: inputStream available: " + (inputStream != null) + " httpStatusCode: " + httpStatusCode + " contentLength: " + contentLength);
        // HttpFetcher passes a missing Content-Length as -1, so such a response is treated as a
        // failure.
        if (contentLength <= 0 || inputStream == null) {
            // Completion is judged by the content length, so a response without one fails.
            com.d.a.a.AppUtils.closeQuietly(inputStream);
            setStatus(DownloadStatus.FAILED);
            return;
        }

        // Only 200 is written to disk. Every other code goes to the error branch, including the
        // 500 default HttpFetcher reports when a request throws before a status is read; in that
        // case the stream holds the exception message.
        if (httpStatusCode == 200) {
            // packageName can have been cleared by a later startAppDownload since this worker
            // started.
            if (!TextUtils.isEmpty(packageName)) {
                progress.setTotalBytes(contentLength);
                writeStreamToFile(inputStream, contentLength, packageName);
            } else {
                FileLogger.logInfo(logTag, "Failed to download app because app package name reset");
                setStatus(DownloadStatus.FAILED);
            }
        } else { // Read the error body so it can be logged
            String errorMessage = readStream(inputStream);
            FileLogger.logInfo(logTag, "Failed to download app with reason=>  httpStatusCode: " + httpStatusCode + " errorMessage: " + errorMessage);
            setStatus(DownloadStatus.FAILED);
        }
    }

    /**
     * Joins the lines with no separators and returns null if reading throws; the stream is closed
     * only when reading succeeds.
     */
    private String readStream(final InputStream is) {
        String contentString = null;
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            contentString = stringBuilder.toString();
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentString;
    }

    /**
     * Deletes any old final and temporary apk, then copies the body into the temporary file in
     * 4096-byte chunks. The finally block renames the file or reports failure according to the
     * byte count.
     */
    private void writeStreamToFile(final InputStream input, final int totalBytesToDownload, final String appPackageName) {
        OutputStream output;
        String tempApkFileName = null;
        String finalApkFileName = null;
        try {
            ensureDownloadDir();

            // File names come from the packageName field, the same one launchInstaller and
            // deleteDownloadedFile use.
            finalApkFileName = packageName + ".apk";
            File finalFile = new File(downloadDir + finalApkFileName);
            if (finalFile.exists()) {
                finalFile.delete();
            }

            // Written under a temporary name and renamed once complete
            tempApkFileName = packageName + "-70656e64696e67.apk";
            final File tempFile = new File(downloadDir + tempApkFileName);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            output = new FileOutputStream(tempFile);

            byte[] dataBuffer = new byte[4096];
            int bytesRead;
            long lastNotifiedBytes = 0L;
            while ((bytesRead = input.read(dataBuffer)) != -1) {
                output.write(dataBuffer, 0, bytesRead);

                progress.addBytes(bytesRead);
                FileLogger.logInfo(logTag, "writeInputStreamToFile: App Downloading for packageName: " + appPackageName + " mTotalBytesDownloaded/mTotalBytesToDownload => [" + progress.downloadedBytes + "/" + progress.totalBytes + "]");

                // Notify every 512 KB and when the download is complete
                if (progress.downloadedBytes - lastNotifiedBytes >= 524288L || progress.downloadedBytes == progress.totalBytes) {
                    lastNotifiedBytes = progress.downloadedBytes;
                    setStatus(DownloadStatus.DOWNLOADING);
                }
            }
            output.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Also runs after an IOException. Success is judged only by downloaded bytes
                // equalling Content-Length: with 600,000 of 1,000,000 read, FAILED is reported and
                // the temporary file stays until isAlreadyDownloaded or the next write deletes it.
                if (progress.totalBytes == progress.downloadedBytes) {
                    FileLogger.logInfo(logTag, "writeInputStreamToFile: For packageName: " + appPackageName + "App downloaded successfully.");
                    AppUtils.renameFile(tempApkFileName, finalApkFileName, downloadDir);
                    setStatus(DownloadStatus.DOWNLOADED);
                } else {
                    FileLogger.logInfo(logTag, "writeInputStreamToFile: For packageName: " + appPackageName + "App Failed to download.");
                    setStatus(DownloadStatus.FAILED);
                }
                input.close();
                // Dropping the fetcher means a later startHttpDownload opens a new connection.
                if (fetcher != null) {
                    fetcher.disconnect();
                    fetcher = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In the shown flow this runs on the download thread, so listeners are called off the thread
     * that called startAppDownload.
     */
    void setStatus(final DownloadStatus status) {
        this.status = status;

        if (listener != null) {
            listener.onStatusChanged(progress, status);
        }

    }
}
