/*
 * Verifier variant whose task always reports NOT_ELIGIBLE. createTask hands out one shared
 * DummyVerifyRunnable, which sets that state on this verifier and passes false as the second
 * argument.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.d.a.a.LogTags;

public class DummyVerifier extends AbstractEligibilityVerifier {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, "DummyEligibilityVerifier");

    /**
     * Created once per verifier, so every createTask call returns the same runnable object.
     */
    private Runnable verifyRunnable = new DummyVerifyRunnable(this);

    protected DummyVerifier(Handler handler, VerifierHost host, boolean forceCheck, ModeListener modeListener,
                         OperatorListener operatorListener, EligibilityStateListener stateChangeListener) {
        super(handler, host, forceCheck, modeListener, operatorListener, stateChangeListener);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Holds nothing of its own to release.
     */
    @Override
    protected void onDestroy() {

    }

    @Override
    protected Runnable createTask() {
        return verifyRunnable;
    }
}
