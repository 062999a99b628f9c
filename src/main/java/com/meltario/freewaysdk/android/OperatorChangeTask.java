/*
 * Records and reports an operator change. It always clears the stored previous operator id. Unless
 * the id is -100 and only while the recorder has a callback, it stores the id and type, forwards
 * them, and then sends a status code.
 */
package com.meltario.freewaysdk.android;

import com.meltario.freewaysdk.android.base.PreferenceStore;

class OperatorChangeTask implements Runnable {
    final EligibilityManager manager;
    final int operatorId;
    final OperatorType operatorType;

    OperatorChangeTask(EligibilityManager manager, int operatorId, OperatorType operatorType) {
        this.manager = manager;
        this.operatorId = operatorId;
        this.operatorType = operatorType;
    }

    @Override
    public void run() {
        // Removed before the -100 check, so a -100 id leaves no previous id stored.
        manager.preferenceStore.remove(PreferenceStore.PreferenceKey.PREVIOUS_OPERATOR_ID);
        if (operatorId != Integer.parseInt("-100")) {
            if (manager.eligibilityRecorder.hasCallback()) {
                manager.preferenceStore.setInt(PreferenceStore.PreferenceKey.PREVIOUS_OPERATOR_ID, operatorId);
                OperatorType actualOperatorType;
                // A null type is stored and sent as NOT_SUPPORTED, so name() is never called on
                // null.
                if (operatorType == null) {
                    actualOperatorType = OperatorType.NOT_SUPPORTED;
                } else {
                    actualOperatorType = operatorType;
                }
                manager.preferenceStore.setString(PreferenceStore.PreferenceKey.PREVIOUS_OPERATOR_TYPE, actualOperatorType.name());
                manager.eligibilityRecorder.sendOperatorId(operatorId, manager.eligibilityPending, actualOperatorType);

                // Cleared only after sendOperatorId has received the pending value, and only when
                // a callback exists.
                manager.eligibilityPending = false;
            }

            if (manager.eligibilityRecorder.hasCallback()) {
                manager.eligibilityRecorder.sendStatusCode();
            }
        }
    }
}
