/*
 * Running byte count for one download, shared with listeners through its public fields, which
 * derive percent and remaining from downloaded versus total bytes.
 */
package com.meltario.freeway.android.download;

public class DownloadProgress {
    public long totalBytes = 0;
    public long downloadedBytes = 0;
    public int percent = 0;
    public int remaining = 0;
    public String packageName = null;

    DownloadProgress() {}

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void addBytes(long bytes) {
        downloadedBytes = downloadedBytes + bytes;
        updatePercent();
    }

    /**
     * Nothing changes until the total is known. Example: 300 of 1200 bytes gives percent 25 and
     * remaining 75; overshoot is capped at 100.
     */
    private void updatePercent() {
        if (totalBytes > 0) {
            percent = (int) ((downloadedBytes * 100) / totalBytes);
            if (percent > 100) {
                percent = 100;
            }
            remaining = 100 - percent;
        }
    }
}
