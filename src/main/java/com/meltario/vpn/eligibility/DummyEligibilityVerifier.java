/*
 * Verifier with no network check: its task only reports the forced or the not-verified state, so
 * eligibility here depends on the forced flags alone.
 */
package com.meltario.vpn.eligibility;

import android.content.Context;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;

class DummyEligibilityVerifier extends EligibilityVerifier {
    private static final String logTag = LogTags.formatMessage(LogModule.VPN_LIB, "DummyEligibilityVerifier");

    public DummyEligibilityVerifier(Context context) {
        super(context);
    }

    @Override
    protected Runnable createRunnable() {
        FileLogger.logInfo(logTag, "using dummy getEligibilityRunnable");
        return new DummyVerifierTask(this);
    }
}
