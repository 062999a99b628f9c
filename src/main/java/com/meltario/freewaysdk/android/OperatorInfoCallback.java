package com.meltario.freewaysdk.android;

import java.util.Map;

/**
 * This callback is to give operator detection event to SDK clients.
 */
public interface OperatorInfoCallback {

    /**
     * Called when SDK starts checking for unmetered connection  or
     * when SDK determines a new reportable operator info
     * @param operatorEventData
     */
    void onOperatorEvent(Map<String, Object> operatorEventData);
    void onOperatorDetected(int operatorId,boolean isEligibleOperator, OperatorType operatorType);
    void onStatusCode(int statusCode);
}
