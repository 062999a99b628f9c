/*
 * Verifier with no subclass-specific task or teardown work; its state changes also reach
 * stateListener through EligibilityNotifier.
 */
package com.meltario.freewaysdk.android;

import com.d.a.a.LogTags;

class ForceAttVerifier extends AbstractEligibilityVerifier {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
            "ForceAttEligibilityVerifier");

    private Runnable task = null;

    protected ForceAttVerifier() {
        // Dummy constructor only
        super(null, null, false, null, null, null);
    }

    @Override
    protected void onDestroy() {
        // not required
    }

    @Override
    protected Runnable createTask() {
        return task;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
