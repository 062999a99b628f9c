/*
 * Runs on the main looper and hands one connectivity event's Intent and NetworkState to every
 * listener in ConnectivityReceiver's shared list, in list order.
 */
package com.meltario.freewaysdk.android.base;

class ListenerNotifyTask implements Runnable {

  final ConnectivityReceiver.ConnectivityEventTask task;

  ListenerNotifyTask(ConnectivityReceiver.ConnectivityEventTask connectivityEventTask) {
    this.task = connectivityEventTask;
  }

  @Override
  public void run() {
    if (!ConnectivityReceiver.listeners.isEmpty()) {
      for (ConnectivityReceiver.ConnectivityListener listener : ConnectivityReceiver.listeners) {
        listener.onStateChanged(task.intent, task.networkState);
      }
    }
  }
}
