package com.meltario.freewaysdk.android;

class DummyVerifyRunnable implements Runnable {

    final DummyVerifier owner;

    DummyVerifyRunnable(DummyVerifier owner1) {
        owner = owner1;
    }

    @Override
    public void run() {
        owner.setEligibilityState(AbstractEligibilityVerifier.EligibilityState.NOT_ELIGIBLE, false);
    }
}
