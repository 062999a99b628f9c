/*
 * Listener told about eligibility error codes and about the Future of the current task.
 */
package com.meltario.freewaysdk.android;

import java.util.concurrent.Future;

public interface EligibilityStatusListener {

    void onStatusChanged(ErrorCode errorCode);

    void onTaskChanged(Future<?> future);
}
