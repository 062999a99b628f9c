/*
 * Tracks the device's connectivity and passes changes on to registered listeners. Building it with
 * a Context registers it for connectivity and Wi-Fi state broadcasts. Each broadcast, or a call to
 * refreshNetworkState, builds a NetworkState from the active NetworkInfo. Only a CONNECTED,
 * NO_CONNECTION or NOT_CONNECTED state that differs from the last one is passed on. The change
 * goes to a single background thread, which posts a ListenerNotifyTask to the main looper, so
 * listeners run on the main thread in the order changes arrived. The listener list and the
 * forced-roaming flag are static and shared by every instance.
 */
package com.meltario.freewaysdk.android.base;

import static com.d.a.a.LogTags.LogModule.SDK_LIB;
import static com.d.a.a.LogTags.formatMessage;
import static com.meltario.freewaysdk.android.utils.Logger.debug;
import static com.meltario.freewaysdk.android.utils.Logger.error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.a.a.AppUtils;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConnectivityReceiver extends BroadcastReceiver implements Injector.Component {

  /**
   * Shared by all instances and read by ListenerNotifyTask on the main thread; addListener and
   * removeListener keep it free of duplicates.
   */
  static List<ConnectivityListener> listeners = new ArrayList<>();
  private static final String logTag =
      formatMessage(SDK_LIB, SdkUtils.decryptHexString(""));
  private Context context;
  private PreferenceStore preferences;
  /**
   * Set by refreshNetworkState and kept for later reads; while true, a connected mobile network is
   * reported as roaming whatever NetworkInfo says.
   */
  private static boolean forceRoamingCheck;
  /**
   * One thread keeps dispatches in the order onReceive queued them.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();

  /**
   * The last state passed on; a broadcast that yields an equal state is dropped.
   */
  private ConnectivityReceiver.NetworkState lastState;

  private boolean disabled = false;

  /**
   * Registers nothing and leaves disabled set, so getNetworkState returns null and onReceive does
   * nothing.
   */
  public ConnectivityReceiver() {
    this.disabled = true;
  }

  public ConnectivityReceiver(Context context) {
    this.context = context;
    registerReceiver(context);
  }

  /**
   * Returns null for a null context or a disabled receiver, and a state otherwise. Roaming is
   * stored on the shared ConnectionType.CONNECTED constant before NetworkState copies it.
   * isMediaRequest makes the state collect carrier codes even when the network is not mobile.
   */
  public NetworkState getNetworkState(Context context, boolean isMediaRequest) {
    if (context != null) {
      if (disabled) {
        return null;
      }
      final ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
        if (activeNetworkInfo.isConnected()) {
          debug(logTag, "");
          final ConnectionType connected = ConnectionType.CONNECTED;
          // Example: after refreshNetworkState(ctx, true) on mobile, roaming is true even if
          // isRoaming() is false; on Wi-Fi the real value is used.
          if (forceRoamingCheck && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            connected.setRoaming(forceRoamingCheck);
          } else {
            connected.setRoaming(activeNetworkInfo.isRoaming());
          }
          int type;
          // When a carrier is set, the state is reported as mobile whatever the real type, which
          // also makes NetworkState gather carrier codes.
          if (SdkUtils.isCarrierSet()) {
            type = ConnectivityManager.TYPE_MOBILE;
          } else {
            type = activeNetworkInfo.getType();
          }

          return new NetworkState(connected, type, isMediaRequest);
        } else if (activeNetworkInfo.isConnectedOrConnecting()) {
          debug(logTag, "");
          // Every non-connected result uses type -4, so with isMediaRequest false it carries no
          // CarrierInfo.
          return new NetworkState(ConnectionType.CONNECTING, -4, isMediaRequest);
        } else {
          debug(logTag, "");
          return new NetworkState(ConnectionType.NO_CONNECTION, -4,
              isMediaRequest);
        }
      } else {
        debug(logTag, "");
        return new NetworkState(ConnectionType.NO_CONNECTION, -4,
            isMediaRequest);
      }
    }
    return null;
  }

  public NetworkState getNetworkState(Context context) {
    return getNetworkState(context, false);
  }

  public void addListener(ConnectivityListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ConnectivityListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  /**
   * CONNECTING states are never passed on, so a connecting-then-connected sequence gives listeners
   * only the connected state. Equality also covers type, roaming and carrier codes, so a carrier
   * change while connected counts as a new state.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (context != null) {
      AppUtils.logIntent(intent);
      ConnectivityReceiver.NetworkState state = getNetworkState(context);
      if (state != null) {
        if (state.getConnectionType() == ConnectionType.CONNECTED
            || state.getConnectionType() == ConnectionType.NO_CONNECTION
            || state.getConnectionType() == ConnectionType.NOT_CONNECTED) {
          if (lastState == null || !lastState.equals(state)) {
            lastState = state;
            // The Intent travels with the state to each listener; from refreshNetworkState it is a
            // bare Intent with no action.
            executor.execute(new ConnectivityEventTask(intent, state));
          }
        }
      }
    }
  }

  @Override
  public void start3() {
    preferences = Injector.get(PreferenceStore.class);
  }

  /**
   * Takes the same path as a broadcast, so an unchanged state is still dropped.
   */
  public void refreshNetworkState(Context context, boolean forceRoamingCheck) {
    ConnectivityReceiver.forceRoamingCheck = forceRoamingCheck;
    onReceive(context, new Intent());
  }

  private void registerReceiver(Context context) {
    if (context != null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
      context.registerReceiver(this, filter);
    }
  }

  public enum ConnectionType {
    NO_CONNECTION,
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED;

    /**
     * One value per constant, shared process-wide; NetworkState copies it when built, so later
     * setRoaming calls leave existing states as they were.
     */
    boolean roaming = false;

    public void setRoaming(boolean roaming) {

      this.roaming = roaming;
    }

    public boolean isRoaming() {
      return roaming;
    }
  }

  public interface ConnectivityListener {

    void onStateChanged(Intent intent, NetworkState networkState);
  }

  /**
   * Runs on the single-thread executor and only posts to the main looper, where ListenerNotifyTask
   * reads its intent and state.
   */
  class ConnectivityEventTask implements Runnable {

    Intent intent;
    NetworkState networkState;

    private ConnectivityEventTask(Intent intent, NetworkState networkState) {
      this.intent = intent;
      this.networkState = networkState;
    }

    @Override
    public void run() {
      new Handler(Looper.getMainLooper()).post(new ListenerNotifyTask(this));
    }
  }

  public class NetworkState {

    private final ConnectionType connectionType;
    private final int type;
    private final boolean roaming;
    private final CarrierInfo info;

    /**
     * Carrier codes are fetched only for the mobile type or a media request. If either lookup
     * gives null or an empty array, info stays null and an error is logged. The first two entries
     * of each array are used as MCC and MNC.
     */
    public NetworkState(ConnectionType connectionType, int type, boolean isMediaRequest) {
      this.connectionType = connectionType;
      this.type = type;
      this.roaming = connectionType.isRoaming();
      String[] simMccMncInfo;
      String[] roamingNetworkInfo;
      if (type == ConnectivityManager.TYPE_MOBILE || isMediaRequest) {
        roamingNetworkInfo = SdkUtils.getNetworkMccMnc(ContextApplication.getContext());
        simMccMncInfo = SdkUtils.getSimMccMnc(ContextApplication.getContext());
        if (roamingNetworkInfo == null ||
            roamingNetworkInfo.length <= 0 ||
            simMccMncInfo == null || simMccMncInfo.length <= 0) {
          error(logTag, "");
          this.info = null;
        } else {
          this.info =
              new CarrierInfo(roamingNetworkInfo[0], roamingNetworkInfo[1], simMccMncInfo[0],
                  simMccMncInfo[1],
                  connectionType.isRoaming()
              );
        }
      } else {
        this.info = null;
      }
    }

    public int getType() {
      return type;
    }

    public ConnectionType getConnectionType() {
      return connectionType;
    }

    public com.meltario.freewaysdk.android.base.ConnectivityReceiver.NetworkState.CarrierInfo getInfo() {
      return info;
    }

    /**
     * Two states match when type, connection type, roaming and carrier info all match, with two
     * null infos counting as equal; onReceive relies on this to drop repeats.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      } else if (object == null || !(object instanceof NetworkState)) {
        return false;
      } else {
        NetworkState newState = (NetworkState) object;
        final boolean isMatch =
            type == newState.type && connectionType == newState.connectionType && roaming
                == newState.roaming;
        final boolean isInfoMatch =
            info != null ? info.equals(newState.info) : newState.info == null;
        return isMatch && isInfoMatch;
      }
    }

    public class CarrierInfo {

      public final String mcc, mnc, simMcc, simMnc;
      public final boolean roaming;

      public CarrierInfo(String mcc, String mnc, String simMcc, String simMnc, boolean roaming) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.simMcc = simMcc;
        this.simMnc = simMnc;
        this.roaming = roaming;
      }

      /**
       * TextUtils.equals treats two null codes as equal.
       */
      @Override
      public boolean equals(Object object) {
        if (this == object) {
          return true;
        } else if (object == null || !(object instanceof CarrierInfo)) {
          return false;
        } else {
          CarrierInfo carrierInfo = (CarrierInfo) object;
          return (roaming == carrierInfo.roaming)
              && TextUtils.equals(mcc, carrierInfo.mcc)
              && TextUtils.equals(mnc, carrierInfo.mnc)
              && TextUtils.equals(simMcc, carrierInfo.simMcc)
              && TextUtils.equals(simMnc, carrierInfo.simMnc);
        }
      }
    }
  }
}
