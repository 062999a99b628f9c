/*
 * Listens for the end of SDK initialization on behalf of the service but starts nothing itself. It
 * only writes a log line when the SDK reports it is not initialized.
 */
package com.meltario.smb.backgroundtask;

import com.d.a.a.FileLogger;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.freewaysdk.android.EligibilityStatusListener;

import java.util.concurrent.Future;

class SdkInitListener implements EligibilityStatusListener
{
    final FreewayManageTimerService service;

    SdkInitListener(FreewayManageTimerService service)
    {
        this.service = service;
    }

    @Override
    public void onTaskChanged(Future<?> task) {

    }

    /**
     * callback on when sdk initialization is completed.
     * @param status see com.meltario.freewaysdk.android.ErrorCode for more details
     */
    @Override
    public void onStatusChanged(ErrorCode status) {
        // The status code is not read; success is judged only from the SDK's own initialized flag.
        if (!service.sdk.isSdkInitialized())
            FileLogger.logInfo(FreewayManageTimerService.logTag, "sdk initialization failed so not initializing app components");
    }
}
