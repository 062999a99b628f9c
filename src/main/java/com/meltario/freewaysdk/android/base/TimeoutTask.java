/*
 * Fires on the shared timeout executor 5 seconds after a NetworkCallbackHandler is built. Unless
 * cancelled, it sends that callback's single notice as unavailable and resets the manager to the
 * default network.
 */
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
      // The listener hears first: the reset withdraws this request and drops its listener.
      callback.notifyListenerOnce(isNetworkAvailable);
      callback.outer.resetNetworkToDefault();
    }
  }
}
