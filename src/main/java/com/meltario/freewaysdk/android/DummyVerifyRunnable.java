/*
 * Task that sets its owning DummyVerifier to NOT_ELIGIBLE, passing false as the second argument.
 */
package com.meltario.freewaysdk.android;

class DummyVerifyRunnable implements Runnable {

    final DummyVerifier owner;

    DummyVerifyRunnable(DummyVerifier owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.setEligibilityState(AbstractEligibilityVerifier.EligibilityState.NOT_ELIGIBLE, false);
    }
}
