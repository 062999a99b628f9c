package com.meltario.freewaysdk.android.base;

import static com.meltario.freewaysdk.android.utils.Logger.debug;

class TimeoutTask implements Runnable {

  final MobileNetworkManager.NetworkCallbackHandler callback;

  TimeoutTask(MobileNetworkManager.NetworkCallbackHandler callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    debug(callback.tag, "",
        "addTimeoutListener:: run.  mIsTimeoutCancelled = " + callback.timeoutCancelled);
    if (!callback.timeoutCancelled) {
      final boolean isNetworkAvailable = false;
      callback.outer.resetNetworkToDefault();
      callback.notifyListenerOnce(isNetworkAvailable);
    }
  }
}
