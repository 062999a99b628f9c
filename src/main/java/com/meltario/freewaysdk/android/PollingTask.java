/*
 * Eligibility verifier whose periodic job is one TokenRefreshRunnable built in the constructor;
 * the handler, host and listeners pass straight to the base class, and destruction needs no extra
 * cleanup.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.SdkUtils;

class PollingTask extends AbstractEligibilityVerifier {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils.decryptHexString(""));
    private final Runnable task;
    EligibilityChecker eligibilityChecker = Injector.get(EligibilityChecker.class);

    public PollingTask(Handler handler,
                       VerifierHost hostInterface,
                       boolean log,
                       ModeListener modeListener,
                       OperatorListener operatorListener,
                       EligibilityStateListener eligibilityStateListener) {
        super(handler, hostInterface, log, modeListener, operatorListener, eligibilityStateListener);

        // Created once and returned by every createTask call, so the same runnable instance is
        // reused.
        this.task = new TokenRefreshRunnable(this);

    }

    @Override
    protected void onDestroy() {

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
