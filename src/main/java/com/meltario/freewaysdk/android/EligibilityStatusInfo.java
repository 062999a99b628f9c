package com.meltario.freewaysdk.android;

/**
 * Represents Eligibility status related info
 */
public class EligibilityStatusInfo {

    /**
     * Represents {@link com.meltario.freewaysdk.android.AbstractEligibilityVerifier.EligibilityState}
     */
    AbstractEligibilityVerifier.EligibilityState status;

    /**
     * Whether the status comes from force eligibility
     */
    boolean fromForceEligibility;

    /**
     * Whether a custom endpoint is used
     */
    boolean usingCustomEndpoint;

    /**
     * Eligibility failed error code
     */
    ErrorCode errorCode;

    /**
     * Represents the shouldDirectlyConnectToCsp flag
     */
    boolean shouldDirectlyConnectToCsp = false;

    /**
     * Prints all five fields on one line inside braces. A null status or errorCode prints as
     * "null", and shouldDirectlyConnectToCsp defaults to false.
     */
    @Override
    public String toString() {
        return  "{EligibilityStatus = " + status + ", " +
                "IsFromForceEligibility = " + fromForceEligibility + ", " +
                "Is Using Custom Endpoint = " + usingCustomEndpoint + ", " +
                "ErrorCode = " + errorCode + ", " +
                "shouldDirectlyConnectToCsp = " + shouldDirectlyConnectToCsp + "}";
    }

}
