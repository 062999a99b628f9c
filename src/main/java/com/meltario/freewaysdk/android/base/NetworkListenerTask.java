/*
 * Carries one listener notice onto a Handler and, when run, passes it to
 * MobileNetworkManager.notifyNetworkListener with the stored network and flag.
 */
package com.meltario.freewaysdk.android.base;

class NetworkListenerTask implements Runnable {

  final MobileNetworkManager owner;
  final NetworkListener listener;
  final NetworkType network;
  final boolean useHandler;

  NetworkListenerTask(MobileNetworkManager owner,
      NetworkListener listener, NetworkType network, boolean useHandler) {
    this.owner = owner;
    this.listener = listener;
    this.network = network;
    this.useHandler = useHandler;
  }

  public void run() {
    owner.notifyNetworkListener(listener, network, useHandler);
  }
}
