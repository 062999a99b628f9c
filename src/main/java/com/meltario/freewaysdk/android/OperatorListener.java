package com.meltario.freewaysdk.android;

/**
 * Told when a verifier learns the operator of the network.
 */
public interface OperatorListener {
    void onOperatorChanged(EligibilityManager.OPERATOR operator);
}
