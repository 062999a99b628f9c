/*
 * Callback told whether billing setup succeeded, with a message describing the outcome.
 */
package com.meltario.freeway.android.billing;

public interface InitListener {
    void onInitResult(boolean success, String message);
}
