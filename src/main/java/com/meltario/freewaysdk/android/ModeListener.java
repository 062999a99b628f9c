/*
 * Receives the "mode" string from each successful eligibility response; it is empty when the key
 * is absent.
 */
package com.meltario.freewaysdk.android;

public interface ModeListener {
    void onModeChanged(String mode);
}
