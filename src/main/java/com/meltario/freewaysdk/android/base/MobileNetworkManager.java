/*
 * Decides when the app should move from Wi-Fi to cellular data, and binds the whole process to a
 * cellular network on request. setMobileNetwork files a ConnectivityManager request whose callback
 * binds the process when a network arrives. A 5-second timeout, a failed bind and loss of the
 * network each lead back to resetNetworkPreference, which clears the binding. The activeNetwork,
 * wwanAlreadyDetected and savedMccMnc fields are shared by these callbacks and the public calls.
 * The current callback is replaced or dropped whenever a new request or a reset comes in, and
 * start3 must run before shouldSwitchToWwanNetwork can answer true.
 */
package com.meltario.freewaysdk.android.base;

import static com.d.a.a.LogTags.LogModule.SDK_LIB;
import static com.d.a.a.LogTags.formatMessage;
import static com.meltario.freewaysdk.android.utils.Logger.debug;
import static com.meltario.freewaysdk.android.utils.Logger.errorExtra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.meltario.freewaysdk.android.utils.SdkUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MobileNetworkManager implements Injector.Component {

  private static final String logTag =
      formatMessage(SDK_LIB, "NetworkCapabilityManager");
  private Context context;
  private ConnectivityManager connectivityManager;
  private NetworkCallbackHandler networkCallback;
  /**
   * Starts null, which differs from both NONE and WWAN, so the first reset unbinds and the first
   * setMobileNetwork proceeds.
   */
  private NetworkType activeNetwork;
  private Handler handler;
  private String[] savedMccMnc;
  /**
   * Set when a cellular bind succeeds; while set, shouldSwitchToWwanNetwork also requires a SIM
   * MCC/MNC change. Cleared on loss, on a failed bind, on a detected change and by
   * resetAndClearCachedInfo.
   */
  private boolean wwanAlreadyDetected;

  private ConnectivityReceiver connectivityReceiver;
  // One executor for the timeouts of all requests, made by the first and kept for the next.
  private ScheduledExecutorService timeoutExecutor;

  public MobileNetworkManager(Context context) {
    this.context = context;
    this.connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.handler = new Handler(Looper.getMainLooper());
  }


  /**
   * False unless the SIM is ready; otherwise the flag comes from ConnectivityManager's non-public
   * getMobileDataEnabled through reflection, and any failure there is logged and yields false.
   */
  private boolean isMobileDataEnabled() {
    boolean mobileDataEnabled = false;

    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    int simState = telephonyManager.getSimState();
    if (simState == TelephonyManager.SIM_STATE_READY) {
      try {
        Class cmClass = Class.forName(this.connectivityManager.getClass().getName());
        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
        method.setAccessible(true);
        mobileDataEnabled = (Boolean) method.invoke(this.connectivityManager);
      } catch (Exception ex) {
        errorExtra(logTag, "", "isMobileDataEnabled() Exception: " + ex);
      }
    }
    debug(logTag, "", "isMobileDataEnabled: " + mobileDataEnabled);
    return mobileDataEnabled;
  }

  /**
   * Reads Settings.System before API 17 and Settings.Global from then on; a missing setting counts
   * as off.
   */
  public boolean isAirplaneModeOn(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? Settings.System.getInt(
        context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0 : Settings.Global
        .getInt(context.getContentResolver(),
            Settings.Global.AIRPLANE_MODE_ON, 0
        ) != 0;
  }

  /**
   * Reports a change unless the saved and current SIM codes are both present, non-empty, equally
   * long and equal entry by entry. On a change it saves the current codes and clears
   * wwanAlreadyDetected. Example: the first call, with nothing saved, returns true and saves; a
   * second call with the same codes returns false.
   */
  private boolean isMccMncChanged() {

    final String[] currentMccMnc = SdkUtils.getSimMccMnc(context);
    boolean isChangedDetected = true;
    if (savedMccMnc != null && currentMccMnc != null && savedMccMnc.length > 0
        && currentMccMnc.length > 0 && savedMccMnc.length == currentMccMnc.length) {
      // compare each MCC MNC
      for (int index = 0; index < savedMccMnc.length; index++) {
        if (!TextUtils.equals(savedMccMnc[index], currentMccMnc[index])) {
          isChangedDetected = true;
          break;
        } else {
          isChangedDetected = false;
        }
      }
    }
    if (isChangedDetected) {
      wwanAlreadyDetected = false;
      savedMccMnc = currentMccMnc;
    }

    // Logged after the save, so both arrays match whenever a change was found.
    String message = String.format(Locale.ENGLISH,
        "isChangedDetected = %s, SavedMccMnc = %s, CurrentMccMnc = %s",
        isChangedDetected, Arrays.toString(savedMccMnc), Arrays.toString(currentMccMnc)
    );
    debug(logTag, "", "" + message);

    return isChangedDetected;
  }

  /**
   * Needs a ConnectivityReceiver, Wi-Fi as the active type and mobile data on with airplane mode
   * off; once a cellular network has been bound, the SIM codes must also have changed. Example:
   * Wi-Fi, data on and nothing detected yet gives true; after a successful switch the same SIM
   * gives false until the codes change.
   */
  public boolean shouldSwitchToWwanNetwork() {
    boolean shouldSwitchToWWANNetwork = false;
    if (connectivityReceiver != null) {
      final ConnectivityReceiver.NetworkState networkState =
          connectivityReceiver.getNetworkState(context);

      boolean isNetworkTypeWifi = false;
      if (networkState != null && networkState.getType() == ConnectivityManager.TYPE_WIFI) {
        isNetworkTypeWifi = true;
      }
      boolean isMobileDataEnabled = false;
      if (!isAirplaneModeOn(context)) {
        isMobileDataEnabled = isMobileDataEnabled();
      }
      debug(logTag, "",
          "shouldSwitchToWWANNetwork:: mWWANAlreadyDetected = " + wwanAlreadyDetected
              + ", isNetworkTypeWifi = "
              + isNetworkTypeWifi + ", isMobileDataEnabled = " + isMobileDataEnabled);
      if (wwanAlreadyDetected) {
        // Called before the other conditions are checked, so it refreshes the saved codes even
        // when the answer is false.
        final boolean isMccMncChanged = isMccMncChanged();
        debug(logTag, "", "shouldSwitchToWWANNetwork:: isMccMncChanged = " + isMccMncChanged);
        if (isNetworkTypeWifi && isMobileDataEnabled && isMccMncChanged) {
          shouldSwitchToWWANNetwork = true;
        }
      }
      else {
        if (isNetworkTypeWifi && isMobileDataEnabled) {
          shouldSwitchToWWANNetwork = true;
        }
      }
    }
    debug(logTag, "",
        "shouldSwitchToWWANNetwork:: shouldSwitchToWWANNetwork = " + shouldSwitchToWWANNetwork);

    return shouldSwitchToWWANNetwork;
  }

  /**
   * Does nothing, and notifies nobody, while WWAN is already active; otherwise asks for any
   * cellular network with internet capability.
   */
  public void setMobileNetwork(NetworkListener networkListener, boolean useHandler) {
    debug(logTag, "", "setMobileNetwork:: mActiveNetwork = " + activeNetwork);

    if (activeNetwork != NetworkType.WWAN) {
      debug(logTag, "", "setMobileNetwork:: Updating Mobile Network");

      int[] networkCapabilities = {NetworkCapabilities.NET_CAPABILITY_INTERNET};
      int[] transportTypes = {NetworkCapabilities.TRANSPORT_CELLULAR};
      final NetworkType networkType = NetworkType.WWAN;
      updateNetwork(networkType, networkCapabilities, transportTypes, networkListener, useHandler);
    }
  }

  public void resetNetworkToDefault() {

    resetNetwork(null, false);
  }

  public void resetNetwork(NetworkListener networkListener, boolean useHandler) {

    updateNetwork(NetworkType.NONE, null, null, networkListener, useHandler);
  }

  /**
   * Every caller in these files passes the network's availability as the boolean, which the
   * listener receives as its second argument; a null listener is skipped.
   */
  final void notifyNetworkListener(final NetworkListener networkListener,
      final NetworkType networkType, boolean useHandler) {

    if (networkListener != null) {
      networkListener.onConnectivityChanged(networkType, useHandler);
    }
  }

  /**
   * The handler passed in runs on the main looper, so the listener then runs on the main thread; a
   * null handler drops the notice.
   */
  private void postNetworkListener(final NetworkListener networkListener, Handler handler,
      final NetworkType networkType, boolean useHandler) {

    if (handler != null) {
      handler.post(new NetworkListenerTask(this, networkListener, networkType, useHandler));
    }
  }

  /**
   * NONE resets at once. Any other type needs API 21, and below that no request is made, so no
   * callback, timeout or notice follows. A new request first unregisters the previous callback,
   * which cancels its timeout and detaches its listener, so at most one request is live.
   */
  @SuppressLint("NewApi")
  private void updateNetwork(final NetworkType preferredNetwork,
      final int[] capabilities, final int[] transportTypes,
      NetworkListener networkListener, boolean useHandler) {
    String message = String.format(Locale.ENGLISH,
        "preferredNetwork = %s, capabilities = %s, transportTypes = %s, networkListener = %s",
        preferredNetwork, Arrays.toString(capabilities), Arrays.toString(transportTypes),
        networkListener

    );
    debug(logTag, "", "updateNetwork:: " + message);
    if (preferredNetwork == NetworkType.NONE) {
      resetNetworkPreference(networkListener, useHandler);
      // A request still pending is withdrawn as well, so it can't bind the process later.
      if (networkCallback != null) {
        networkCallback.unregister();
        networkCallback = null;
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        final NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        for (int capability : capabilities) {
          networkRequestBuilder.addCapability(capability);
        }
        for (int transportType : transportTypes) {
          networkRequestBuilder.addTransportType(transportType);
        }
        if (networkCallback != null) {
          networkCallback.unregister();
        }
        // The constructor schedules the 5-second timeout, so the timeout starts before
        // requestNetwork is called.
        networkCallback = new NetworkCallbackHandler(preferredNetwork, useHandler, networkListener);
        final NetworkRequest networkRequest = networkRequestBuilder.build();
        connectivityManager.requestNetwork(networkRequest, networkCallback);
      }
    }
  }

  /**
   * Acts only when a network other than NONE is marked active: it clears the process binding with
   * the call for the running API level, marks NONE and unregisters the current callback.
   */
  @SuppressLint("NewApi")
  private void resetNetworkPreference(NetworkListener networkListener, boolean useHandler) {
    debug(logTag, "", "resetNetworkPreference:: mActiveNetwork = " + activeNetwork);

    if (activeNetwork != NetworkType.NONE) {
      debug(logTag, "", "resetNetworkPreference:: resetting to default Network");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        connectivityManager.bindProcessToNetwork(null);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ConnectivityManager.setProcessDefaultNetwork(null);
      }
      activeNetwork = NetworkType.NONE;
      if (networkCallback != null) {
        networkCallback.unregister();
        networkCallback = null;
      }
    }
  }

  /**
   * Supplies the ConnectivityReceiver that shouldSwitchToWwanNetwork needs; until then that method
   * answers false.
   */
  @Override
  public void start3() {
    connectivityReceiver = Injector.get(ConnectivityReceiver.class);
  }


  /**
   * Also forgets a past cellular binding, so the next shouldSwitchToWwanNetwork skips the SIM code
   * check.
   */
  public void resetAndClearCachedInfo() {
    resetNetworkToDefault();
    wwanAlreadyDetected = false;
    debug(logTag, "", "resetAndClearCachedInfo:: mWWANAlreadyDetected = " + wwanAlreadyDetected);
  }


  /**
   * Wraps one network request: it binds the process when a matching network appears, undoes the
   * binding on loss, and notifies its listener at most once, whether from availability, loss or
   * timeout.
   */
  @SuppressLint("NewApi")
  public class NetworkCallbackHandler extends ConnectivityManager.NetworkCallback {

    final String tag = formatMessage(SDK_LIB, "NetworkCapabilityManager.NetworkCallback");
    // Lets the timeout task reach the owning manager.
    final MobileNetworkManager outer = MobileNetworkManager.this;
    private NetworkType preferredNetwork;
    private NetworkListener networkListener;
    private boolean useHandler;
    /**
     * Counts notices so notifyListenerOnce lets only one through.
     */
    private AtomicInteger notifiedCount = new AtomicInteger();
    private final int timeoutSeconds = 5;
    private Future<?> timeoutFuture;
    /**
     * Read by TimeoutTask, which does nothing once it is set.
     */
    boolean timeoutCancelled;

    private NetworkCallbackHandler(final NetworkType preferredNetwork,
        boolean useHandler, NetworkListener networkListener) {
      super();
      this.preferredNetwork = preferredNetwork;
      this.useHandler = useHandler;
      this.networkListener = networkListener;
      scheduleTimeout();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
      debug(tag, "", "onLinkPropertiesChanged:: network = " + network);
      super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
      debug(tag, "", "onCapabilitiesChanged:: network = " + network);
      super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
      debug(tag, "", "onLosing:: network = " + network);
      super.onLosing(network, maxMsToLive);
    }

    /**
     * Recreates the shared executor if it is missing or shut down; the task holds this callback so
     * it can notify and reset.
     */
    private void scheduleTimeout() {
      if (timeoutExecutor == null || timeoutExecutor.isShutdown()) {
        timeoutExecutor = Executors.newSingleThreadScheduledExecutor();
      }
      timeoutFuture = timeoutExecutor.schedule(
          new TimeoutTask(this), timeoutSeconds, TimeUnit.SECONDS
      );
    }

    /**
     * Cancels the timeout, then binds the process to the network. A failed bind clears
     * wwanAlreadyDetected, resets, and makes the notice carry false. The notice is sent only when
     * activeNetwork differs from the request, so a repeat onAvailable for an active WWAN is
     * silent. Example: request WWAN with activeNetwork NONE and a successful bind, so
     * activeNetwork becomes WWAN and the listener gets WWAN and true.
     */
    @Override
    public void onAvailable(Network network) {
      debug(tag, "", "onAvailable:: network = " + network);
      boolean isNetworkAvailable = true;
      if (timeoutFuture != null) {
        timeoutCancelled = true;
        timeoutFuture.cancel(true);
      }
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          connectivityManager.bindProcessToNetwork(network);
        } else {
          ConnectivityManager.setProcessDefaultNetwork(network);
        }

        if (preferredNetwork == NetworkType.WWAN) {
          wwanAlreadyDetected = true;
        }
        debug(tag, "", "onAvailable:: mActiveNetwork = " + activeNetwork
            + ", preferredNetwork = " + preferredNetwork
        );

      } catch (IllegalStateException ex) {
        errorExtra(tag, "", "onAvailable:: Error = " + ex);
        wwanAlreadyDetected = false;
        resetNetworkPreference(networkListener, useHandler);
        isNetworkAvailable = false;
      }
      if (activeNetwork != preferredNetwork) {

        if (isNetworkAvailable) {
          activeNetwork = preferredNetwork;
        }
        notifyListenerOnce(isNetworkAvailable);
      }
    }

    /**
     * Clears the WWAN flag and undoes the binding before the one-time notice with false is
     * attempted.
     */
    @Override
    public void onLost(Network network) {
      debug(tag, "", "onLost:: network = " + network);
      super.onLost(network);
      wwanAlreadyDetected = false;
      resetNetworkPreference(networkListener, useHandler);
      notifyListenerOnce(false);
    }

    /**
     * Cancels the timeout, drops the listener so no later notice reaches it, and unregisters with
     * the system; failures are logged and swallowed.
     */
    protected void unregister() {
      debug(tag, "", "unregister:: networkListener = " + networkListener);
      if (timeoutFuture != null) {
        timeoutCancelled = true;
        timeoutFuture.cancel(true);
      }
      networkListener = null;
      try {
        connectivityManager.unregisterNetworkCallback(this);
      } catch (IllegalArgumentException e) {
        debug(tag, "", "Error while unregistering callback. Exception: " + e);
      } catch (Exception e) {
        debug(tag, "", "Error while unregistering callback. Exception: " + e);
      }
    }

    /**
     * Sends the current activeNetwork, not the requested type; after one call notifiedCount is 1
     * and later calls do nothing.
     */
    final void notifyListenerOnce(boolean isNetworkAvailable) {
      final int oldValue = notifiedCount.get();
      if (oldValue < 1) {
        notifiedCount.getAndIncrement();
        if (useHandler) {
          postNetworkListener(networkListener, handler, activeNetwork, isNetworkAvailable);
        } else {
          notifyNetworkListener(networkListener, activeNetwork, isNetworkAvailable);
        }
      }
    }
  }
}
