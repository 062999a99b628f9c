/*
 * Verifier variant whose task asks the injected eligibility processor for a status and passes the
 * result back through the verifier's hooks. createTask always returns the same
 * ManifestVerifyRunnable, which reads eligibilityClient and verifierHost from this object.
 */
package com.meltario.freewaysdk.android;

import android.os.Handler;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.utils.SdkUtils;

public class ManifestVerifier extends AbstractEligibilityVerifier {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SDK_LIB, SdkUtils.decryptHexString(""));

    /**
     * Looked up from the Injector when the verifier is constructed; package-visible so
     * ManifestVerifyRunnable can call it.
     */
    VerizonEligibilityProcessor eligibilityClient = Injector.get(VerizonEligibilityProcessor.class);
    /**
     * One runnable per verifier, reused by every createTask call.
     */
    private final Runnable verifyRunnable = new ManifestVerifyRunnable(this);

    public ManifestVerifier(Handler handler, VerifierHost host, boolean forceCheck, ModeListener modeListener,
                            OperatorListener operatorListener, EligibilityStateListener stateListener) {
        super(handler, host, forceCheck, modeListener, operatorListener, stateListener);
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

    @Override
    protected String getTag() {
        return TAG;
    }
}
