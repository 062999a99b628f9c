/*
 * Collects per-app usage feeds from native code and hands them to a StatsUploader. Handler
 * messages keyed by Command ordinals run on a dedicated upload thread through StatsMessageHandler,
 * and each collection can queue the next one after a fixed interval. Network changes from the
 * connectivity receiver are passed to native code as the network type, the connection state and
 * the carrier codes. start3 must run before any collection, because it sets the auth store, the
 * eligibility manager and the network monitor.
 */
package com.meltario.freewaysdk.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.meltario.freewaysdk.android.base.Command;
import com.meltario.freewaysdk.android.base.ConnectivityReceiver;
import com.meltario.freewaysdk.android.base.NetworkTimeouts;
import com.meltario.freewaysdk.android.base.PreferenceStore;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatsManager implements Injector.Component,
        ConnectivityReceiver.ConnectivityListener {

  private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SDK_LIB,
          SdkUtils.decryptHexString(""));
  /**
   * Cached Command values; every message code used in this class is one of these ordinals.
   */
  final static Command[] actionTypes = Command.values();
  final StatsUploader uploader;
  private final HandlerThread uploadThread;
  private final Handler uploadHandler;
  /**
   * Field initializers run before the constructor body, so this callback exists by the time the
   * Handler is built with it.
   */
  private Handler.Callback handlerCallback = new StatsMessageHandler(this);
  private ConnectivityReceiver networkMonitor;
  private ConnectivityReceiver.NetworkState networkState;
  private PreferenceStore authStore;
  private EligibilityManager eligibilityManager;
  boolean enabled;
  private int collectIntervalSeconds;
  /**
   * Reused by every collection and cleared at the start of collectAndUpload.
   */
  List<StatsUploader.Feed> feeds = new ArrayList<>();
  String sessionId = SdkUtils.getCurrentTime();
  private Context context;

  public StatsManager(Context context) {
    this.context = context;

    // The thread is started first so that its looper exists when the Handler is created on it.
    uploadThread = new HandlerThread("Stats Uploader Thread");
    uploadThread.start();
    uploadHandler = new Handler(uploadThread.getLooper(), handlerCallback);
    uploader = new StatsUploader(context, this);
  }

  private void updateNetworkState(ConnectivityReceiver.NetworkState networkState) {

    this.networkState = networkState;
    ConnectivityReceiver.NetworkState.CarrierInfo info = networkState.getInfo();

    // The value -1 is sent for all four codes when the network state carries no carrier info.
    String mcc = "-1";
    String mnc = "-1";
    String simMcc = "-1";
    String simMnc = "-1";

    // Any type other than Wi-Fi, ethernet included, is reported as WWAN.
    STAT_TYPE statType = networkState.getType() == ConnectivityManager.TYPE_WIFI ? STAT_TYPE.WIFI : STAT_TYPE.WWAN;

    if (info != null) {
      mcc = info.mcc;
      mnc = info.mnc;
      simMcc = info.simMcc;
      simMnc = info.simMnc;
    }

    setNetworkStateNative(statType, networkState.getConnectionType() == ConnectivityReceiver.ConnectionType.CONNECTED, mcc, mnc, simMcc, simMnc);
  }

  private void scheduleCollection() {
    // Removing pending messages first keeps at most one scheduled collection queued; for example,
    // an interval of 900 seconds delays the message by 900000 ms.
    uploadHandler.removeMessages(Command.START_STATS_COLLECTION.ordinal());
    uploadHandler
            .sendMessageDelayed(uploadHandler.obtainMessage(Command.START_STATS_COLLECTION.ordinal()),
                    collectIntervalSeconds * 1000);
  }

  public void reportEligibility() {

    // Does nothing unless enabled; a null argument is passed to restart the session.
    if (enabled) {
      eligibilityManager.clearSessionAndRestart(null);
    }
  }

  /**
   * Collects the native feeds now; while running and enabled, again every interval.
   */
  public void setActive(boolean running) {
    // Drops any queued collection, then collects at once on the caller's thread rather than the
    // upload thread, and reschedules only when both running and enabled are true.
    uploadHandler.removeMessages(Command.START_STATS_COLLECTION.ordinal());
    collectAndUpload(running && enabled);
  }

  public void startCollecting() {
    // The interval is read only here, so later changes take effect at the next startCollecting.
    collectIntervalSeconds = NetworkTimeouts.getIntervalSeconds();
    uploadHandler.sendEmptyMessage(Command.START_STATS_COLLECTION.ordinal());
  }

  public void stopCollecting(boolean flush) {
    // The flush flag travels as arg1: 1 for true, 0 for false.
    uploadHandler.sendMessage(uploadHandler.obtainMessage(Command.STOP_STATS_COLLECTION.ordinal(),
            flush ? 1 : 0, 0));
  }

  public void onStop() {
  }

  public boolean isEnabled() {

    return enabled;
  }

  private void collectAndUpload(boolean reschedule) {
    // Each collection starts a new session id from the current time and sends it to native code
    // together with the stored auth token.
    feeds.clear();
    sessionId = SdkUtils.getCurrentTime();
    StatsUploader.Feed[] collected =
            collectNativeFeeds(authStore.getString(PreferenceStore.PreferenceKey.AUTH_TOKEN),
                    sessionId);
    // A null or empty native result leaves feeds empty, so nothing is passed to the uploader.
    if (collected != null && collected.length > 0) {
      feeds.addAll(Arrays.asList(collected));
    }

    if (!feeds.isEmpty()) {
      uploader.recordFeeds(feeds);
    } else {
      Logger.debug(logTag, "");
    }
    // Rescheduling here keeps the cycle going until a run is made with reschedule false.
    if (reschedule) {
      scheduleCollection();
    }
  }

  @Override
  public void start3() {
    // Registers for connectivity changes and stores the current state; that state reaches native
    // code only on the next change or a call to setNetworkInfo.
    networkMonitor = Injector.get(ConnectivityReceiver.class);
    networkMonitor.addListener(this);
    networkState = networkMonitor.getNetworkState(context);
    eligibilityManager = Injector.get(EligibilityManager.class);
    authStore = Injector.get(PreferenceStore.class);
  }

  @Override
  public void onStateChanged(Intent intent, ConnectivityReceiver.NetworkState networkState) {
    updateNetworkState(networkState);
  }

  private native StatsUploader.Feed[] collectNativeFeeds(String token, String session);

  final native void stopServiceNative();

  public void setNetworkInfo(ConnectivityReceiver.NetworkState networkState) {
    updateNetworkState(networkState);
  }

  private native void setNetworkStateNative(STAT_TYPE type, boolean isConnected, String mcc,
                                            String mnc, String simMcc, String simMnc);


  public enum STAT_TYPE {
    WIFI, WWAN
  }
}
