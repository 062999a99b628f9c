package com.meltario.vpn.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.TextUtils;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.ConnectivityUtil.ConnectionState;
import com.d.a.a.FileLogger;
import com.d.a.a.FileLogger.LogLevel;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.external.knox.KnoxVpnRequestor;
import com.meltario.freewaysdk.android.NativeDataSink;
import com.meltario.vpn.ApiEventReporter;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.JsonEventDispatcher;
import com.meltario.vpn.JsonListener;
import com.meltario.vpn.MessageDispatcher;
import com.meltario.vpn.ProviderManager;
import com.meltario.vpn.StatsCollector;
import com.meltario.vpn.StatsSettings;
import com.meltario.vpn.StatsUploadManager;
import com.meltario.vpn.StatsUploader;
import com.meltario.vpn.VpnController;
import com.meltario.vpn.VpnStatusListener;
import com.meltario.vpn.api.EndpointConfig;
import com.meltario.vpn.api.PreferenceStore;
import com.meltario.vpn.api.PreferenceStore.PreferenceKey;
import com.meltario.vpn.control.InitializationStateManager.InitializationState;
import com.meltario.vpn.control.InitializationStateManager.RequestType;
import com.meltario.vpn.usage.UsageListener;
import com.meltario.vpn.usage.UsageRecord;
import com.meltario.vpn.usage.UsageStore;
import com.meltario.vpn.usage.UsageTracker;
import com.meltario.vpn.eligibility.VpnEligibilityManager;
import com.meltario.vpn.eligibility.ExpiryCallback;
import com.meltario.vpn.eligibility.VpnEventListener;
import com.meltario.vpn.eligibility.VpnSettings;

import java.util.List;
import java.util.Map;

/**
 * Static entry points for controlling the VPN service.
 */
public class VpnFacade {

  static final String TAG = LogTags.formatMessage(LogModule.VPN_LIB, "VpnBase");

  private static boolean initialized = false;
  private static boolean eligible = true;

  static ProviderManager platformInfo = ProviderManager.getInstance();
  private static VpnEligibilityManager eligibility;
  private static VpnStateCallbackManager requestHandler;

  static boolean debugFlag = false;
  private static UsageTracker endpointStore;
  private static String customEndpoint;
  static boolean useEligibility = false;
  private static StatsUploadManager sponsoredController;
  private static StatsCollector legacyController;
  private static StatsUploader statsController;
  private static Callback authTokenHandler;
  private static NativeDataSink.AppInfoCallback appInfoCallback = new AppInfoProvider();
  private static StatsSettings statsSettings;

  private static void initServices(Context context, boolean checkEligibilityManagement) {
    // The component bindings are installed only on the first call, so checkEligibilityManagement
    // has an effect only then. Later calls just fetch the components again from the Injector.
    if (!initialized) {
      Injector.bind(new ComponentInstaller(checkEligibilityManagement, context));
      initialized = true;
    }
    // eligibility stays null unless useEligibility is set. In that case setForceSponsored,
    // setSquidProxy and setEligibility cannot act and return ResultCode.UNKNOWN.
    if (useEligibility) {
      eligibility = Injector.get(VpnEligibilityManager.class);
    }
    requestHandler = Injector.get(VpnStateCallbackManager.class);
    endpointStore = Injector.get(UsageTracker.class);

    // Exactly one stats controller is fetched, chosen by the provider. setCollectorInterval,
    // setUploaderInterval and setStatsCollectorEnabled branch on the same provider checks, so they
    // use the controller fetched here. The provider can only be changed through setProductName
    // while initialized is false, which keeps the two choices matched.
    if (platformInfo.isFreeway()) {
      statsController = Injector.get(StatsUploader.class);
    } else if (platformInfo.isDataFlex()) {
      sponsoredController = Injector.get(StatsUploadManager.class);
    } else {
      legacyController = Injector.get(StatsCollector.class);
    }
    // This writes the endpoint on every call, including null when setCustomEndpoint was never
    // called. Later changes reach the store only through setCustomEndpoint.
    Injector.get(PreferenceStore.class).setValue(PreferenceKey.CUSTOM_ENDPOINT, customEndpoint);
  }

  public static void registerSink(final VpnStatusListener sink) {
    ApiEventReporter.getInstance().setSink(sink);
  }

  public static void unregisterSink(final VpnStatusListener sink) {
    ApiEventReporter.getInstance().clearSink(sink);
  }


  /**
   * Entry point to be called by client application for initiating the Freeway-DataflexEnterprise service.
   *
   * @param activity : entry Activity from where to start the service
   * @param requestCode : request code used when asking for the VPN permission
   * @param phoneNumber : PhoneNumber
   * @param expiringListener : callback providing expiry details
   * @param listener : StateListener to be notified when the service is being started
   * @param vpnEventListener : VpnEventListner
   * @return : ResultCode
   */
  public static ResultCode connectVpn(Activity activity, int requestCode, String phoneNumber,
      ExpiryCallback expiringListener, StateListener listener, VpnEventListener vpnEventListener) {
    // The eligibility check defaults to the current value of eligible, which setEligibility can
    // change through setPreferenceValues.
    return connectVpn(activity, requestCode, phoneNumber, expiringListener, eligible, listener,
        vpnEventListener);
  }

  public static ResultCode connectVpn(Activity activity, int requestCode, String phoneNumber,
      ExpiryCallback vpnServiceListener, boolean checkEligibility, StateListener listener,
      VpnEventListener vpnEventListener) {
    // The Freeway provider never checks eligibility, whatever the caller passes.
    if (platformInfo.isFreeway()) {
      checkEligibility = false;
    }

    ResultCode error = ResultCode.UNKNOWN;
    // Preconditions
    if (activity == null || vpnServiceListener == null || TextUtils.isEmpty(phoneNumber)) {
      error = ResultCode.INVALID_ARGUMENTS;
      FileLogger.logInfo(TAG, "connectVpn -> Activity or VpnServiceListener Null");
    } else if ((ConnectivityUtil.getConnectionState(activity) == ConnectionState.NOT_CONNECTED) ||
        (ConnectivityUtil.getConnectionState(activity) == ConnectionState.NO_CONNECTION)) {
      error = ResultCode.NO_NETWORK;
      FileLogger.logInfo(TAG, "connectVpn -> No Network");
    } else {
      // INIT must be allowed in the current state. If it is refused, the listener is still
      // notified so the calling activity can finish, and the state manager's error is returned.
      error = InitializationStateManager.checkRequest(RequestType.INIT);
      if (error == ResultCode.NONE) {
        FileLogger.logInfo(TAG, "connectVpn -> App PerMetaDataActivated and is knox environment.");
        // The application context is stored before initServices. setConnectMode also reads it back
        // later when it has to initialize on its own.
        ContextApplication.setContext(activity.getApplicationContext());
        initServices(activity, checkEligibility);
        MessageDispatcher.init(activity.getApplicationContext());
        VpnSettings.setLabel(phoneNumber);
        FreewayDataflexEnterpriseVpnService.setServiceListener(vpnServiceListener);
        error = doInitialization(activity, requestCode, listener, vpnEventListener);
      } else {
        FileLogger.logInfo(TAG, "finishing corresponding activity using callback");
        if (listener != null) {
          listener.onChanged();
        }
      }
      FileLogger.logInfo(TAG, "connectVpn -> Returning error = " + error);
    }
    return error;
  }

  private static ResultCode doInitialization(Activity activity, int requestCode,
      StateListener insecureListener, VpnEventListener vpnEventListener) {
    ResultCode error = ResultCode.NONE;
    Intent vpnPrepareIntent = null;

    // The Knox path runs only when the app is both restricted and active. Knox activation is
    // requested before prepare so that prepare sees the result of that request.
    if (!VpnSettings.isRestricted() || !VpnSettings.isActive()){
      FileLogger.logInfo(TAG, "doInitialization -> Not App PerMetaDataActivated and is not knox environment.");
      vpnPrepareIntent = VpnService.prepare(activity);
    } else {
      FileLogger.logInfo(TAG, "doInitialization -> App PerMetaDataActivated and is knox environment.");
      new KnoxVpnRequestor(activity).activate(true);
      vpnPrepareIntent = VpnService.prepare(activity);
    }

    // A non-null intent means the user has not yet granted VPN consent. The service is not started
    // and the state is not set to INITIALIZING here; the result comes back to the caller under
    // requestCode. The method still returns ResultCode.NONE.
    if (vpnPrepareIntent != null) {
      /*
      *  This will cause system to ask for VPN permission.
       *  If necessary we take help of VPN-Service state-listener
      */
      if (vpnEventListener != null) {
        vpnEventListener.showConfirmDialog(vpnPrepareIntent, activity, requestCode);
      } else {
        activity.startActivityForResult(vpnPrepareIntent, requestCode);
      }

    } else {
      FileLogger.logInfo(TAG, "doInitialization -> Intent is null.");
      boolean doStartService = true;
      FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
      FileLogger.logInfo(TAG, "doInitialization -> Service : "
          + (service == null ? "Null" : service.getClass().getName()));
      if (service != null) {
        VpnController vpnController = service.getVpnSession();
        FileLogger.logInfo(TAG, "doInitialization -> VpnController : "
            + (vpnController == null ? "Null" : vpnController.getClass().getName()));
        VpnState connectionState = null;
        if (vpnController != null) {
          connectionState = vpnController.getConnectionState();
        }

        // Only a fully CONNECTED session blocks a restart. CONNECTING, DISCONNECTING or a null
        // state still lead to startService.
        if (connectionState != null && ((connectionState == VpnState.CONNECTED))) {
          FileLogger.logInfo(TAG, "doInitialization -> connectionState : Connected");
          error = ResultCode.INVALID_STATE;
          doStartService = false;
        }
      }
      if (doStartService) {
        // Set initializing
        InitializationStateManager.setState(InitializationState.INITIALIZING);
        FileLogger.logInfo(TAG, "doInitialization -> doStartService : true, Starting service.");
        activity.startService(new Intent(activity, FreewayDataflexEnterpriseVpnService.class));
        if (insecureListener != null) {
          insecureListener.onChanged();
        }
      }
    }
    FileLogger.logInfo(TAG, "doInitialization -> Returning error = " + error);
    return error;
  }

  public static void registerAppInfo() {
    NativeDataSink.registerAppInfoCallback(appInfoCallback);
  }

  public static void unregisterAppInfo() {
    NativeDataSink.unRegisterAppInfoCallback();
  }

  /**
   * Entry point to be called by client application for disconnecting the Freeway-DataflexEnterpriseVpnService.
   *
   */
  public static ResultCode disconnectVpn() {
    ResultCode error = ResultCode.UNKNOWN;
    error = InitializationStateManager.checkRequest(RequestType.CLOSE);
    if (error == ResultCode.NONE) {
      error = doUninitialization();
    }
    FileLogger.logInfo(TAG, "disConnectVpn -> Returning error = " + error);
    return error;
  }

  private static ResultCode doUninitialization() {
    // The result stays UNKNOWN when no service instance or no controller exists.
    ResultCode error = ResultCode.UNKNOWN;
    FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
    if (service != null) {
      FileLogger.logInfo(TAG, "doUninitialization -> Service = " + service.getClass().getName());
      VpnController vpnController = service.getVpnSession();
      if (vpnController != null) {
        FileLogger.logInfo(TAG,
            "doUninitialization -> Vpn Controller = " + vpnController.getClass().getName());
        VpnState connectionState = vpnController.getConnectionState();
        // A disconnect during CONNECTING or DISCONNECTING is refused with INVALID_STATE, as is a
        // null state.
        if (connectionState != null && (connectionState != VpnState.CONNECTING &&
            connectionState != VpnState.DISCONNECTING)) {
          if (vpnController.isConnected()) {
            FileLogger.logInfo(TAG, "doUninitialization -> Vpn Connected");
            // The state is set to UNINITIALIZING before the disconnect starts, so that requests
            // arriving meanwhile are checked against it.
            InitializationStateManager.setState(InitializationState.UNINITIALIZING);
            vpnController.disconnect(true);
            error = ResultCode.NONE;
          } else {
            FileLogger.logInfo(TAG, "doUninitialization -> Vpn Not Connected");
            error = ResultCode.INVALID_STATE;
          }
        } else {
          FileLogger.logInfo(TAG, "doUninitialization -> Vpn Connection State = " + connectionState);
          error = ResultCode.INVALID_STATE;
        }
      }
    }
    FileLogger.logInfo(TAG, "doUninitialization -> Returning error = " + error);
    return error;
  }

  /**
   * Responsible for setting the values for Vpn server Ip , Vpn Server port and Secret along with
   * other parameters like the api endpoint, log level and LOLLIPOP_OS support
   *
   * @param fieldNameToFiledValue map which holds the field name and CORRESPONDING field
   *        value.
   *
   * @return : ResultCode.NONE if all values were applied, otherwise the error of the first
   *         entry that failed. Processing stops at that entry.
   */
  public static ResultCode setVpnConfigs(Map<String, String> fieldNameToFiledValue) {
    ResultCode error = ResultCode.UNKNOWN;
    // Entries are applied in the map's iteration order, and processing stops at the first failure.
    // Entries applied before that failure stay applied.
    if (fieldNameToFiledValue != null && fieldNameToFiledValue.size() > 0) {
      for (Map.Entry<String, String> entry : fieldNameToFiledValue.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        FileLogger.logInfo(TAG, "setVpnConfigs -> KEY = " + key);
        FileLogger.logInfo(TAG, "setVpnConfigs -> VALUE = "
            + ("setVpnSecret".equals(key) ? "***" : value));
        // An empty key or an unknown key ends processing with INVALID_ARGUMENTS.
        if (TextUtils.isEmpty(key)) {
          error = ResultCode.INVALID_ARGUMENTS;
          break;
        } else if ("apiEndPoint".equals(key)) {
          error = setApiEndpoint(value);
        } else if ("addPacketLength".equals(key)) {
          error = setAddPacketLength(value);
        } else if ("productName".equals(key)) {
          error = setProductName(value);
        } else if ("logLevel".equals(key)) {
          error = setLogLevel(value);
        } else if ("isForceSponsored".equals(key)) {
          error = setForceSponsored(value);
        } else if ("isSquidProxyToBeUsed".equals(key)) {
          error = setSquidProxy(value);
        } else if ("collectorInterval".equals(key)) {
          error = setCollectorInterval(value);
        } else if ("uploaderInterval".equals(key)) {
          error = setUploaderInterval(value);
        } else if ("isDataflexRoamingAllowed".equals(key)) {
          error = setRoamingAllowed(value);
        } else if ("setVpnIp".equals(key)) {
          error = setVpnIp(value);
        } else if ("setVpnPort".equals(key)) {
          error = setVpnPort(value);
        } else if ("isLollipopOs".equals(key)) {
          error = setLollipopOs(value);
        } else if ("setVpnSecret".equals(key)) {
          error = setVpnSecret(value);
        } else if ("should_collect_non_sponsored_stats".equals(key)) {
          error = setCollectNonSponsoredStats(value);
        } else {
          error = ResultCode.INVALID_ARGUMENTS;
          break;
        }
        if (error != ResultCode.NONE) {
          break;
        }
      }
    } else {
      FileLogger.logInfo(TAG, "setVpnConfigs -> Config Map null or of zero size");
      error = ResultCode.INVALID_ARGUMENTS;
    }
    FileLogger.logInfo(TAG, "setVpnConfigs -> Returning VpnError = " + error);
    return error;
  }


  /**
   * Per-entry results are discarded. Entries with an empty key or value are skipped, and unknown
   * keys are ignored.
   */
  public static void setPreferenceValues(Map<String, String> preferenceToValuePair) {
    if (preferenceToValuePair != null && preferenceToValuePair.size() > 0) {
      for (Map.Entry<String, String> entry : preferenceToValuePair.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        FileLogger.logInfo(TAG, "setPreferencValue -> KEY = " + key);
        FileLogger.logInfo(TAG, "setPreferencValue -> VALUE = " + value);
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
          if ("collectStats".equals(key)) {
            // Boolean.valueOf treats any text other than "true" (in any case) as false.
            setStatsCollectorEnabled(Boolean.valueOf(value));
          } else if ("checkEligibility".equals(key)) {
            setEligibility(Boolean.valueOf(value));
          } else if ("perAppMetaDataActiveStatus".equals(key)) {
            setPerAppMetaDataActive(value);
          }
        }
      }
    }
  }

  private static ResultCode setPerAppMetaDataActive(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    error = InitializationStateManager.checkRequest(RequestType.PER_APP_META_DATA_ACTIVE);
    if (error == ResultCode.NONE) {
      // Only "true" or "false" in any case is accepted. Any other text, including null, gives
      // INVALID_ARGUMENTS.
      if ("TRUE".equalsIgnoreCase(metaDataKey) || "FALSE".equalsIgnoreCase(metaDataKey)) {
        VpnSettings.setActive(Boolean.parseBoolean(metaDataKey));
      } else {
        error = ResultCode.INVALID_ARGUMENTS;
      }
    }
    return error;
  }

  /**
   * Sets the custom endpoint of the api.
   * @param endPoint This is the new endpoint of the api.
   */
  private static ResultCode setApiEndpoint(String endPoint) {
    ResultCode error = ResultCode.UNKNOWN;
    error = InitializationStateManager.checkRequest(RequestType.API_ENDPOINT);
    if (error == ResultCode.NONE) {
      // Unlike setCustomEndpoint, this does not update customEndpoint, so initServices does not
      // write this value to the preference store.
      EndpointConfig.setCustomEndpoint(endPoint);
    }
    return error;
  }

  /**
   * Set custom endpoint of the api. If the services are already initialized the value is also
   * stored in the preference store.
   *
   * @param endpoint
   *          This is the new endpoint of the api.
   */
  public static void setCustomEndpoint(final String endpoint) {
    EndpointConfig.setCustomEndpoint(endpoint);
    customEndpoint = endpoint;
    // Before initialization, initServices stores the value when it runs.
    if (initialized) {
      Injector.get(PreferenceStore.class)
          .setValue(PreferenceKey.CUSTOM_ENDPOINT, customEndpoint);
    }
  }

  /**
   *
   * @param metaDataKey "TRUE" or "FALSE"
   * @return ResultCode. If the request is not allowed in the current state the state manager's error is returned,
   * if Invalid value passed as argument then returns ResultCode.INVALID_ARGUMENTS
   */
  private static ResultCode setAddPacketLength(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    error = InitializationStateManager.checkRequest(RequestType.ADD_PACKET_LENGTH);
    if (error == ResultCode.NONE) {
      if ("TRUE".equalsIgnoreCase(metaDataKey) || "FALSE".equalsIgnoreCase(metaDataKey)) {
        VpnSettings.setAddPacketLength(Boolean.parseBoolean(metaDataKey));
      } else {
        error = ResultCode.INVALID_ARGUMENTS;
      }
    }
    return error;
  }

  /**
   * Set custom Product name.
   *
   * @param key product name
   * @return : ResultCode.INVALID_STATE if already initialized, otherwise ResultCode.NONE
   *
   */
  private static ResultCode setProductName(String key) {
    ResultCode error = ResultCode.UNKNOWN;
    // Setting product name should be validated
    // BEFORE vpn is initialized.
    if (initialized) {
      error = ResultCode.INVALID_STATE;
    } else {
      platformInfo.setProviderByName(key);
      error = ResultCode.NONE;
    }
    return error;
  }

  /**
   * Set log level through client app.
   *
   * @param logLevel "DEBUG", "ERROR" or "NONE"
   * @return : ResultCode.INVALID_ARGUMENTS for an unknown level, otherwise the state manager's result
   *
   */
  private static ResultCode setLogLevel(String logLevel) {
    ResultCode error = ResultCode.UNKNOWN;
    error = InitializationStateManager.checkRequest(RequestType.LOG_LEVEL);
    if (error == ResultCode.NONE) {
      // The levels map as follows: DEBUG to VERBOSE, ERROR to DEFAULT and NONE to SILENT,
      // case-insensitively.
      if ("DEBUG".equalsIgnoreCase(logLevel)) {
        FileLogger.setLogLevel(LogLevel.VERBOSE);
      } else if ("ERROR".equalsIgnoreCase(logLevel)) {
        FileLogger.setLogLevel(LogLevel.DEFAULT);
      } else if ("NONE".equalsIgnoreCase(logLevel)) {
        FileLogger.setLogLevel(LogLevel.SILENT);
      } else {
        error = ResultCode.INVALID_ARGUMENTS;
      }
    }
    return error;
  }

  /**
   * @param metaDataKey "TRUE" or "FALSE"
   */
  private static ResultCode setForceSponsored(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    // Without an eligibility manager the result stays UNKNOWN.
    if (eligibility != null) {
      boolean forceValue = Boolean.parseBoolean(metaDataKey);
      error = InitializationStateManager.checkRequest(RequestType.FORCE_ELIGIBLE);
      if (error == ResultCode.NONE) {
        if ("TRUE".equalsIgnoreCase(metaDataKey) || "FALSE".equalsIgnoreCase(metaDataKey)) {
          // Secondary forcing cannot be turned on while primary forcing is on.
          if (eligibility.isPrimaryForced() && forceValue) {
            error = ResultCode.INVALID_STATE;
          } else {
            eligibility.setSecondaryForced(forceValue);
          }
        } else {
          error = ResultCode.INVALID_ARGUMENTS;
        }
      } else {
        // Even when the state manager refuses the request, clearing is still applied and reported
        // as NONE. Any text other than "true", including a malformed value, parses as false here.
        if (eligibility != null && !forceValue) {
          eligibility.setSecondaryForced(forceValue);
          error = ResultCode.NONE;
        }
      }
    }
    return error;
  }



  /**
   * @param metaDataKey "TRUE" or "FALSE"
   */

  private static ResultCode setSquidProxy(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    if (eligibility != null) {
      boolean useSquid = Boolean.parseBoolean(metaDataKey);
      error = InitializationStateManager.checkRequest(RequestType.USE_SQUID);
      if (error == ResultCode.NONE) {
        if ("TRUE".equalsIgnoreCase(metaDataKey) || "FALSE".equalsIgnoreCase(metaDataKey)) {
          // This mirrors setForceSponsored: primary forcing cannot be turned on while secondary
          // forcing is on.
          if (eligibility.isSecondaryForced() && useSquid) {
            error = ResultCode.INVALID_STATE;
          } else {
            eligibility.setPrimaryForced(useSquid);
          }
        } else {
          error = ResultCode.INVALID_ARGUMENTS;
        }
      } else {
        // Clearing is allowed even when the state manager refuses, with the same parse rule as
        // setForceSponsored.
        if (eligibility != null && !useSquid) {
          eligibility.setPrimaryForced(useSquid);
          error = ResultCode.NONE;
        }
      }
    }
    return error;
  }



  /**
   * Change the Stats collector Time Interval value.
   * If Invalid data passed as argument then returns ResultCode.INVALID_ARGUMENTS
   * @param metaDataKey : interval as a positive integer
   */
  private static ResultCode setCollectorInterval(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    int collectorInterval;
    error = InitializationStateManager.checkRequest(RequestType.STATS_COLLECTOR);
    try {
      // The parse is checked before the state result. Unparsable text, including null, returns
      // INVALID_ARGUMENTS even when the state is refused.
      collectorInterval = Integer.parseInt(metaDataKey);
    } catch (NumberFormatException e) {
      return ResultCode.INVALID_ARGUMENTS;
    }
    // The controller for the active provider is set only by initServices, so this relies on
    // initServices having run.
    if (error == ResultCode.NONE && collectorInterval > 0) {
      if (platformInfo.isFreeway()) {
        statsController.setIntervalSeconds(collectorInterval);
      } else if (platformInfo.isDataFlex()) {
        sponsoredController.setFlushInterval(collectorInterval);
      } else {
        legacyController.setIntervalSeconds(collectorInterval);
      }
      error = ResultCode.NONE;
    } else if (collectorInterval <= 0) {
      error = ResultCode.INVALID_ARGUMENTS;
    }
    return error;
  }

  /**
   * Change the Stats uploader Time Interval value.
   *
   * If Invalid data passed as argument then returns ResultCode.INVALID_ARGUMENTS
   * @param metaDataKey : interval as a positive integer
   */
  private static ResultCode setUploaderInterval(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    int uploaderInterval;
    error = InitializationStateManager.checkRequest(RequestType.STATS_UPLOADER);
    try {
      uploaderInterval = Integer.parseInt(metaDataKey);
    } catch (NumberFormatException e) {
      return ResultCode.INVALID_ARGUMENTS;
    }
    // The same value rules as setCollectorInterval apply here. Each provider receives the value
    // through a different call.
    if (error == ResultCode.NONE && uploaderInterval > 0) {
      if (platformInfo.isFreeway()) {
        statsController.setSinkLimit(uploaderInterval);
      } else if (platformInfo.isDataFlex()) {
        sponsoredController.onNetworkChange(uploaderInterval);
      } else {
        legacyController.setFlushDelay(uploaderInterval);
      }
      error = ResultCode.NONE;
    } else if (uploaderInterval <= 0) {
      error = ResultCode.INVALID_ARGUMENTS;
    }
    return error;
  }



  /**
   * @param metaDataKey "TRUE" or "FALSE"
   * @return ResultCode. If roaming is requested but not allowed then returns ResultCode.INVALID_STATE,
   * if Invalid value passed as argument then returns ResultCode.INVALID_ARGUMENTS
   */
  private static ResultCode setRoamingAllowed(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    error = InitializationStateManager.checkRequest(RequestType.ROAMING_ALLOWED);
    if (ResultCode.NONE == error) {
      if ("TRUE".equalsIgnoreCase(metaDataKey) || "FALSE".equalsIgnoreCase(metaDataKey)) {
        boolean allowRoaming = Boolean.parseBoolean(metaDataKey);
        // Turning roaming off is always accepted. Turning it on requires the policy to allow it.
        if (!VpnSettings.isPolicyAllowed() && allowRoaming) {
          error = ResultCode.INVALID_STATE;
        } else {
          VpnSettings.setSponsored(allowRoaming);
        }
      } else {
        error = ResultCode.INVALID_ARGUMENTS;
      }
    }
    return error;
  }

  /**
   * Sets VpnServer Ip
   *
   * @param metaDataKey
   * @return
   */
  private static ResultCode setVpnIp(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    // Emptiness is checked before the state manager, so an empty value always gives
    // INVALID_ARGUMENTS.
    if (TextUtils.isEmpty(metaDataKey)) {
      error = ResultCode.INVALID_ARGUMENTS;
    } else {
      error = InitializationStateManager.checkRequest(RequestType.VPN_SERVER_IP);
      if (ResultCode.NONE == error) {
        VpnSettings.setHost(metaDataKey);
      }
    }
    return error;
  }

  /**
   * Sets VpnServer port
   *
   * @param metaDataKey
   * @return
   */
  private static ResultCode setVpnPort(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    if (TextUtils.isEmpty(metaDataKey)) {
      error = ResultCode.INVALID_ARGUMENTS;
    } else {
      try {
        // The value only has to parse as an int, for example "8080". The original string is what
        // gets stored.
        Integer.parseInt(metaDataKey);
      } catch (NumberFormatException e) {
        return ResultCode.INVALID_ARGUMENTS;
      }
      error = InitializationStateManager.checkRequest(RequestType.VPN_SERVER_PORT);
      if (ResultCode.NONE == error) {
        VpnSettings.setPort(metaDataKey);
      }
    }
    return error;
  }

  /**
   * Sets whether statistics for non sponsored traffic are collected.
   *
   * @param metaDataKey
   * @return
   */
  private static ResultCode setCollectNonSponsoredStats(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    if (TextUtils.isEmpty(metaDataKey)) {
      error = ResultCode.INVALID_ARGUMENTS;
    } else {
      boolean shouldCollectStats;
      try {
        // Any text other than "true" (in any case) gives false.
        shouldCollectStats = Boolean.parseBoolean(metaDataKey);
      } catch (NumberFormatException e) {
        return ResultCode.INVALID_ARGUMENTS;
      }
      error =
          InitializationStateManager
              .checkRequest(RequestType.SHOULD_COLLECT_NON_SPONSORED_STATS);
      if (ResultCode.NONE == error) {
        VpnSettings.setPaused(shouldCollectStats);
        // isNonSponsoredEnabled reads this flag: non-sponsored stats need the eligibility
        // manager, which the next initialization binds.
        useEligibility = shouldCollectStats;
      }
    }
    return error;
  }

  /**
   * Sets VpnServer Secret value
   *
   * @param metaDataKey
   * @return
   */
  private static ResultCode setVpnSecret(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    // The value is not checked for emptiness. Only the state manager can refuse it.
    error = InitializationStateManager.checkRequest(RequestType.VPN_SERVER_SECRET);
    if (ResultCode.NONE == error) {
      VpnSettings.setMode(metaDataKey);
    }
    return error;
  }

  /**
   * Set the integer property with values matching keycodes
   *
   * @param keyCodeToValue in which the key is the possible key codes and the value is integer
   *        corresponding to the key code.
   *
   * @return Error result as follows: ResultCode.NONE : if the map was applied
   *         ResultCode.INVALID_ARGUMENTS : if the map is null.
   */
  public static ResultCode setIntegerConfigs(Map<Integer, Integer> keyCodeToValue) {
    ResultCode error = ResultCode.UNKNOWN;
    if (keyCodeToValue == null) {
      error = ResultCode.INVALID_ARGUMENTS;
    } else {
      // This is not gated by the state manager. A running session applies the new map right away.
      VpnSettings.setPortMap(keyCodeToValue);
      notifyControllerUpdate();
      error = ResultCode.NONE;
    }
    return error;
  }

  private static void notifyControllerUpdate() {
    // Without a running service or session, the map is only stored and is used when a session next
    // reads it.
    VpnController vpnController = FreewayDataflexEnterpriseVpnService.getInstance() != null
        ? FreewayDataflexEnterpriseVpnService.getInstance().getVpnSession() : null;
    if (vpnController != null) {
      vpnController.applySponsoredUids();
    }
  }

  /**
   * Set the String property with values matching the key codes
   *
   * @param keyCodeToValue in which the key is the possible key codes and the value is the String
   *        corresponding to the key code.
   *
   * @return Error result as follows: ResultCode.NONE : if the map was applied
   *         ResultCode.INVALID_ARGUMENTS : if the map is null.
   */

  public static ResultCode setStringConfigs(Map<Integer, String> keyCodeToValue) {
    ResultCode result = ResultCode.UNKNOWN;
    if (keyCodeToValue == null) {
      result = ResultCode.INVALID_ARGUMENTS;
    } else {
      // Unlike setIntegerConfigs, the running session is not notified.
      VpnSettings.setNameMap(keyCodeToValue);
      result = ResultCode.NONE;
    }
    return result;
  }

  /**
   * Method for receiving the current VPN State from the client/application. It is request free
   * message.
   * The Listener returns current VPN connection state.
   *
   * @param requestListener : ConnectionStateListener object.
   *
   * @return : ResultCode.INVALID_STATE if the request handler is not available, otherwise the
   *         handler's result.
   *
   * @see also :{@link ResultCode}
   *
   */
  public static ResultCode dispatchRequest(ConnectionStateListener requestListener) {
    // requestHandler is set only by initServices, so calls made before connectVpn get
    // INVALID_STATE.
    return requestHandler == null
        ? ResultCode.INVALID_STATE
        : requestHandler.registerCallback(requestListener);
  }

  /**
   * Method for getting the current VpnState. It is a static method so that even client can call it,
   * in case they want to get the current state of VPN
   *
   * @return : VpnState.IDLE if VpnService or VpnController null otherwise the current
   *         VPN-CONNECTION state.
   */
  public static VpnState getConnectionState() {
    // IDLE is returned whenever there is no service or no session.
    VpnState connectionState = VpnState.IDLE;
    FreewayDataflexEnterpriseVpnService service = FreewayDataflexEnterpriseVpnService.getInstance();
    if (service != null) {
      VpnController vpnController = service.getVpnSession();
      if (vpnController != null) {
        connectionState = vpnController.getConnectionState();
      }
    }
    return connectionState;
  }

  /**
   * Method for setting callback.
   *
   * @param callback : Call back to be set.
   * @return : ResultCode.INVALID_ARGUMENTS if callback is null, otherwise the state manager's result.
   *
   * @see also :{@link ResultCode}
   *
   */
  public static ResultCode setAuthTokenHandler(Callback callback) {
    ResultCode error = ResultCode.UNKNOWN;
    if (callback == null) {
      error = ResultCode.INVALID_ARGUMENTS;
    } else {
      // The handler is remembered before the state check. It can therefore be removed later even
      // if the state manager refused to install it.
      authTokenHandler = callback;
      error = InitializationStateManager.checkRequest(RequestType.SET_AUTH_TOKEN_HANDLER);
      if (error == ResultCode.NONE) {
        VpnSettings.setTokenListener(callback);
      }
    }
    return error;
  }

  /**
   * This method allows client to remove callback.
   *
   * @param callback : Call back to be removed; must be the one that was set.
   *
   */
  public static ResultCode removeAuthTokenHandler(Callback callback) {
    ResultCode error = ResultCode.UNKNOWN;
    // Removal requires a callback equal to the last one passed to setAuthTokenHandler.
    if (callback != null && callback.equals(authTokenHandler)) {
      error = InitializationStateManager.checkRequest(RequestType.REMOVE_AUTH_TOKEN_HANDLER);
      if (error == ResultCode.NONE) {
        VpnSettings.clearTokenListener();
      }
    } else {
      error = ResultCode.INVALID_ARGUMENTS;
    }
    return error;
  }

  public static String getPrimaryValue() {
    return VpnSettings.getHost();
  }

  public static String getSecondaryValue() {
    return VpnSettings.getPort();
  }

  public static String getTertiaryValue() {
    return VpnSettings.getMode();
  }

  private static ResultCode setLollipopOs(String metaDataKey) {
    ResultCode error = ResultCode.UNKNOWN;
    error = InitializationStateManager.checkRequest(RequestType.LOLLIPOP_OS);
    if (ResultCode.NONE == error) {
      if ("TRUE".equalsIgnoreCase(metaDataKey) || "FALSE".equalsIgnoreCase(metaDataKey)) {
        VpnSettings.setLollipopOs(Boolean.parseBoolean(metaDataKey));
      } else {
        error = ResultCode.INVALID_ARGUMENTS;
      }
    }
    return error;
  }

  public static void setAttemptCount(int value) {
    VpnSettings.setAttemptCount(value);
  }

  public static ResultCode setStringList(List<String> list) {
    ResultCode error = ResultCode.UNKNOWN;
    if (list == null) {
      error = ResultCode.INVALID_ARGUMENTS;
    } else {
      VpnSettings.setHostList(list);
      error = ResultCode.NONE;
    }
    return error;
  }

  public static void setMinValue(int value) {
    VpnSettings.setMinValue(value);
  }

  private static ResultCode setEligibility(boolean isEligible) {
    ResultCode result = ResultCode.UNKNOWN;
    // Setting the current value again is rejected as INVALID_ARGUMENTS. eligible changes only when
    // an eligibility manager exists.
    if (isEligible == eligible) {
      result = ResultCode.INVALID_ARGUMENTS;
    } else if (eligibility == null) {
      result = ResultCode.UNKNOWN;
    } else {
      FileLogger.logError(TAG, "Setting Eligibility called:" + isEligible);
      eligible = isEligible;
      FileLogger.logInfo(TAG, "Setting Eligibility in Eligibility manager.");
      eligibility.setEligibility(isEligible);
      result = ResultCode.NONE;
    }

    return result;
  }

  /**
   * Enables or disables the statistics collector.
   *
   * @param enabled Indicates that the stats collector is to be enabled or not.
   */

  private static ResultCode setStatsCollectorEnabled(boolean enabled) {
    // Only the DataFlex branch can return anything other than NONE: setting the current enabled
    // value again is rejected there. The legacy provider ignores the request.
    ResultCode result = ResultCode.NONE;
    if (platformInfo.isFreeway()) {
      FileLogger.logError(TAG, "Vpnbase StatsCollector called:" + enabled);
      // The static flag is set even before a controller exists, so a controller created later can
      // pick it up.
      StatsUploader.setCollectionEnabled(enabled);
      if (statsController != null) {
        statsController.setCollectionActive(enabled);
        result = ResultCode.NONE;
      }
    } else if (platformInfo.isDataFlex()) {
      if (enabled == StatsUploadManager.isEnabled()) {
        result = ResultCode.INVALID_ARGUMENTS;
      } else {
        FileLogger.logError(TAG, "Vpnbase StatsCollector called:" + enabled);
        StatsUploadManager.setEnabled(enabled);
        if (sponsoredController != null) {
          sponsoredController.setCollecting(enabled);
          result = ResultCode.NONE;
        }
      }
    } else {
      if (legacyController != null) {
        result = ResultCode.NONE;
      }
    }
    return result;
  }

  /**
   * Only has an effect when the Freeway provider is active.
   *
   * @param connectMode : true starts collection, false requests a flush, unless the VPN is connected.
   */

  public static void setConnectMode(boolean connectMode) {
    if (platformInfo != null && platformInfo.isFreeway()) {
      // Initializing here depends on connectVpn having stored the application context. Eligibility
      // management is not installed on this path.
      if (!initialized) {
        initServices(ContextApplication.getContext(), false);
        statsController = Injector.get(StatsUploader.class);
      }
      // Collection is paused exactly when connectMode is true. Collection or a flush is requested
      // only while the VPN is not CONNECTED.
      statsController.setPaused(connectMode);
      VpnState connectionState = getConnectionState();
      if (connectionState != VpnState.CONNECTED) {
        if (connectMode) {
          statsController.startCollection();
        } else {
          statsController.requestFlush();
        }
      }
    }
  }

  public static void stopVpnService(Context context) {
    context.stopService(new Intent(context, FreewayDataflexEnterpriseVpnService.class));
  }

  public static void setPreferenceString(String value) {
    VpnSettings.setLabel(value);
  }

  public static void setNetworkActive(boolean value) {
    VpnSettings.setNetworkActive(value);
  }

  public static void setLollipopOsEnabled(boolean enabled) {
    VpnSettings.setLollipopOs(enabled);
  }

  public static void setHttpsMode(boolean enabled) {
    FileLogger.logError(TAG, "vpn base setHttps:v1 "+enabled);
    EndpointConfig.setUseHttps(enabled);
  }

  public static void setSessionMap(Map<String, UsageRecord> map) {
    VpnSettings.setSessionMap(map);
  }

  public static Map<String, UsageRecord> getSessionMap() {
    return VpnSettings.getSessionMap();
  }

  public static Map<Integer, String> getNameMap() {
    return VpnSettings.getNameMap();
  }

  public static void setIdMap(Map<Integer, Integer> map) {
    VpnSettings.setIdMap(map);
  }

  public static void setFlagMap(Map<Integer, Boolean> map) {
    VpnSettings.setStatusMap(map);
  }

  public static void setValueMap(Map<Integer, Integer> map) {
    VpnSettings.setValueMap(map);
  }

  public static void addUsageListener(UsageListener listener) {
    UsageTracker.addListener(listener);
  }

  public static void setJsonListener(JsonListener listener) {
    JsonEventDispatcher.setListener(listener);
  }

  public static void removeUsageListener(UsageListener listener) {
    UsageTracker.removeListener(listener);
  }

  public static void setLongValue(long value) {
    VpnSettings.setLastTimestamp(value);
  }

  /**
   * Clears usage data collected by the stats collector.
   *
   * @param context This should be the application context where the package resides.
   */

  public static void clearStoredData(Context context, boolean clearAuthToken) {
    UsageTracker.clearUsageData(context);
    VpnSettings.setSessionMap(null);
    VpnSettings.setPortMap(null);
    VpnSettings.setNameMap(null);
    VpnSettings.resetMaps();
    VpnSettings.setIdMap(null);
    // The label, which connectVpn sets from the phone number, is cleared only when clearAuthToken
    // is true.
    if (clearAuthToken) {
      VpnSettings.setLabel(null);
    }
  }

  /**
   * Get the current Client's total usage/consumption.
   *
   * @param context This should be the application context where the package resides.
   * @return Usage value.
   */

  public static long getStatsByRange(Context context, int customerId, int productId) {
    return UsageTracker.loadDataUsed(context, customerId, productId);
  }

  /**
   * Applies the data limit for the given customer.
   */
  public static long getStatsByTime(Context context, int customerId, long resetSchedule,
      int collectCycle, boolean forceDisconnect) {
    return UsageTracker.applyDataLimit(context, customerId, resetSchedule, collectCycle,
        forceDisconnect);
  }

  /**
   * Reads the stored server value for the given customer.
   */

  public static long getServerValue(Context context, int customerId) {
    // The key is built from the customer id; for example, customerId 42 reads "server_42".
    return (UsageStore.getInstance(context).getLong("server_" + customerId));
  }

  public static void setIndexedLong(int key, long value) {
    VpnSettings.putTimestamp(key, value);
  }

  public static void setConnected(boolean value) {
    VpnSettings.setConnected(value);
  }

  public static void setConnectionTag(String key) {
    VpnSettings.setConnectionTag(key);
  }

  public static void setNamedFlag(String key, boolean value) {
    VpnSettings.setPending(key, value);
  }

  public static StatsSettings getStatsSettings() {
    return statsSettings;
  }

  public static void setStatsSettings(StatsSettings settings) {
    statsSettings = settings;
  }

  public static boolean isNonSponsoredEnabled() {
    return useEligibility;
  }

  public static void setCurrentMax(int value) {
    VpnSettings.setCurrentMax(value);
  }

  public static void setCurrentMin(int value) {
    VpnSettings.setCurrentMin(value);
  }

  public static void clearAll() {
    VpnSettings.resetRange();
  }

  public static void setLabel(String key) {
    VpnSettings.setLabel(key);
  }

  public static void setReachable(boolean value) {
    VpnSettings.setReachable(value);
  }

  public static void setPolling(boolean polling) {
    // The setting is applied and pushed to a running session only when the value actually changes.
    if (VpnSettings.isPolling() != polling) {
      VpnSettings.setPolling(polling);
      VpnController vpnController = FreewayDataflexEnterpriseVpnService.getInstance() != null
          ? FreewayDataflexEnterpriseVpnService.getInstance().getVpnSession() : null;
      if (vpnController != null) {
        vpnController.applyBlockedTraffic();
      }
    }
  }

  public static void setIntList(List<Integer> list) {
    VpnSettings.setSelectedIds(list);
  }

}
