/*
 * Callback that reports progress as an int percent value.
 */
package com.meltario.freeway.android.util;

public interface ProgressCallback {
    void onProgress(int percent);
}
