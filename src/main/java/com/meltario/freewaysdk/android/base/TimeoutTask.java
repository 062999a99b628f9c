package com.meltario.freewaysdk.android.base;

import static com.meltario.freewaysdk.android.utils.Logger.DEBUG;

class TimeoutTask implements Runnable {

  final MobileNetworkManager.NetworkCallbackHandler callback;

  TimeoutTask(MobileNetworkManager.NetworkCallbackHandler callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    DEBUG(callback.tag, "",
        "addTimeoutListener:: run.  mIsTimeoutCancelled = " + callback.timeoutCancelled);
    if (!callback.timeoutCancelled) {
      final boolean isNetworkAvailable = false;
      callback.outer.resetNetworkToDefault();
      callback.notifyListenerOnce(isNetworkAvailable);
    }
  }
}
