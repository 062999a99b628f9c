/*
 * Callback that receives one of the four Step constants per call.
 */
package com.meltario.freeway.android.util;

public interface StepListener {

    enum Step {
        VALIDATING_CODE, INITIALIZING, FINALIZING_CONFIGURATION, CHECKING_FOR_OFFERS
    }

    void onStep(Step step);
}
