/*
 * Runs a sticky foreground service that, once an auth token is stored, initializes the SDK and the
 * app's timers, then reacts to three event sources: catalog state changes, VPN state notifications
 * from StatusNotifyManager, and network connectivity events. Catalog changes build a campaign
 * index, push its maps into VpnFacade and call setAllowUids, which matches catalog packages
 * against installed apps and hands the VPN the resulting package list and UID maps. VPN state
 * changes produce FREEWAY_TUNNEL metrics events and a synchronous local broadcast. Several public
 * static fields are shared with other code, and onCreate must run before onStartCommand because it
 * fills the injected collaborators. onDestroy unregisters every listener and restarts the service
 * while a non-null token is stored.
 */
package com.meltario.smb.backgroundtask;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.core.util.Observables.ValueObserver;
import com.d.core.util.Observables.Value;
import com.d.core.net.RequestExecutor;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.ConnectivityUtil.ConnectionState;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.NetworkStateListener.NetworkStateEvent;
import com.meltario.freeway.android.NetworkStateListener.NetworkStateObserver;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CatalogManager.CampaignIndex;
import com.meltario.freeway.android.CountrySupportChecker;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.EarnedBytesUploader;
import com.meltario.freeway.android.EnvironmentMode;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ExternalRewardsHandler;
import com.meltario.freeway.android.AbuseTracker;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.SessionTracker;
import com.meltario.freeway.android.PermissionManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.SponsorRewardCompletionTracker;
import com.meltario.freeway.android.StatusNotifyManager;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.VpnSessionManager;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.ui.ExternalRewardCompletionActivity;
import com.meltario.freeway.android.ui.FreewayLauncherActivity;
import com.meltario.freeway.android.ui.PerAppVpnManager;
import com.meltario.freeway.android.ui.AppOpsWatcher;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.StatsSettings;
import com.meltario.vpn.control.Callback;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.usage.UsageRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A service that maintains events, observers and trigger the events.
 *
 */
@SuppressLint("NewApi")
public class FreewayManageTimerService extends Service
        implements RequestExecutor.ServerTimeListener, NetworkStateObserver, Callback, Observer {

    /**
     * Tag built for the COMMON_UI module and passed to every FileLogger call in this class.
     */
    final static String logTag = LogTags.formatMessage(LogModule.COMMON_UI, "ManageTimerService");
    /**
     * When true, forces setAllowUids to rebuild the sponsored lists even if the catalog is
     * unchanged; setAllowUids resets it to false, and this class never sets it to true itself.
     */
    public static boolean packageInstalled = false;
    /**
     * Reset to false on every onStartCommand; onComplete sets it to true after its first
     * forceLogout, so later onComplete calls do nothing until the next start.
     */
    public static boolean connectRequested = false;
    /**
     * appId, campaignId and packageName are added to a connected tunnel event only when all three
     * are set; buildEventParams(false) clears all three.
     */
    public static int appId = 0;
    public static int campaignId = 0;
    public static String packageName = null;
    /**
     * Id of the foreground notification; the same id must be used for startForeground.
     */
    private final int notificationId = 11;
    private CatalogManager catalogManager;
    private PreferenceStore preferences;
    /**
     * Started in initAppComponents and stopped in onDestroy; its VPN request state is reset
     * whenever the tunnel is reported down.
     */
    private RunningProcessTimer runningProcessTimer;
    private AppsOfferNotificationManager offerNotificationManager;
    /**
     * Assigned only inside setAllowUids, and isSystemSignedPackage reads it, so signature checks
     * work only after setAllowUids has run.
     */
    private PackageManager packageManager;
    FreewaySdkManager sdk;
    private MetricsTracker eventTracker;
    private ConfigParams configParams;
    /**
     * Created only on API 21 and above, so it stays null on older devices.
     */
    private AppOpsWatcher deviceMonitor;
    private ExternalRewardsHandler rewardState;
    private ValueObserver<CatalogManager.CatalogState> stateListener;
    /**
     * Last network event seen; seeded in onCreate, then compared against and replaced by
     * handleNetworkChange.
     */
    private NetworkStateEvent networkStatus;
    /**
     * Makes startForegroundNotification and stopForegroundNotification idempotent, so repeated
     * start commands post the notification only once.
     */
    private boolean foregroundStarted = false;
    /**
     * Set by the constructor and cleared in onDestroy, so getInstance returns null while no
     * service object exists or after it is destroyed.
     */
    private static FreewayManageTimerService instance;

    public FreewayManageTimerService() {
        instance = this;
    }

    public static FreewayManageTimerService getInstance() {
        return instance;
    }

    /**
     * Lifecycle method.
     */
    @Override
    public void onCreate() {
        FileLogger.logInfo(logTag, "ManageTimerService oncreate is called");
        super.onCreate();
        // Registers this service with VpnFacade; onDestroy removes it again.
        VpnFacade.setAuthTokenHandler(this);
        // Makes update receive VpnState values; onDestroy deletes this observer first.
        StatusNotifyManager.getInstance().addObserver(this);
        NetworkStateListener.addListener(this);
        // The collaborators below are fetched from Injector once and used by every later callback,
        // so no callback may run before onCreate finishes.
        sdk = Injector.get(FreewaySdkManager.class);
        eventTracker = Injector.get(MetricsTracker.class);
        catalogManager = Injector.get(CatalogManager.class);
        preferences = Injector.get(PreferenceStore.class);
        configParams = Injector.get(ConfigParams.class);
        runningProcessTimer = Injector.get(RunningProcessTimer.class);
        offerNotificationManager = Injector.get(AppsOfferNotificationManager.class);
        stateListener = new StateChangeHandler();
        rewardState = new ExternalRewardsHandler();

        // StateChangeHandler runs on every catalog state change and drives setAllowUids; onDestroy
        // removes it.
        catalogManager.stateHolder.addObserver(stateListener);
        if (Build.VERSION.SDK_INT >= 21) {
            deviceMonitor = new AppOpsWatcher(getApplicationContext());
            deviceMonitor.startWatching();
        }
        // Must be set before any network event arrives, because handleNetworkChange reads its
        // state and type to detect transitions.
        networkStatus = NetworkStateListener.getNetworkState(getApplicationContext());
        eventTracker.onStop();
        // Gives the VPN the current metered, roaming and operator details at creation;
        // refreshVpnSession repeats this after a reconnect.
        configureVpn();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the current connection state and passes its metered and roaming flags, plus MCC and
     * MNC when known, to VpnFacade as one StatsSettings object.
     */
    private void configureVpn() {
        ConnectionState connState = ConnectivityUtil.getConnectionState(getApplicationContext());
        String[] mccMnc = connState.getMccMnc();
        StatsSettings stats = new StatsSettings();
        stats.setMetered(connState.isMetered());
        stats.setRoaming(connState.isRoaming());
        // Index 0 holds the MCC and index 1 the MNC; when the array is null or empty, both are
        // left unset on the settings.
        if (mccMnc != null && mccMnc.length > 0) {
            stats.setMcc(mccMnc[0]);
            stats.setMnc(mccMnc[1]);
        }
        VpnFacade.setStatsSettings(stats);
    }

    /**
     * Lifecycle method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Clearing this each start lets onComplete force one logout per start command.
        connectRequested = false;
        FileLogger.logError(logTag, "service onstart command is called");
        // Called before the token check, so the service is in the foreground even on the path that
        // calls stopSelf.
        startForegroundNotification();
        RequestExecutor.setTimeListener(this);
        FileLogger.logError(logTag, "Token: " + preferences.getString(PreferenceKey.APP_AUTH_TOKEN, true) +
                ", Required Permissions Available: " + PermissionManager.getInstance().areAllGranted());
        // The SDK and app components are started only when a non-empty token is stored.
        if (!TextUtils.isEmpty(preferences.getString(PreferenceKey.APP_AUTH_TOKEN, true))) {
            if (!sdk.isSdkInitialized()) {
                // US users get event uploads and offer checks enabled at once, and the SDK is
                // initialized without a listener, so app components start immediately.
                if (AppUtils.isCountryCodeUs(preferences)) {
                    FileLogger.logInfo(logTag, "User logged in from US country so not restricting apis before initialization");
                    eventTracker.setCanUploadEvents(true);
                    sdk.setCheckForOffers(true);
                    sdk.initializeSdk(null);
                    initAppComponents();
                } else {
                    // Other users start with uploads and offer checks disabled; both listeners are
                    // given this service, and initAppComponents is not called on this path.
                    eventTracker.setCanUploadEvents(false);
                    sdk.setCheckForOffers(false);
                    sdk.setStatusListener(new EligibilityStatusListener(this));
                    sdk.initializeSdk(new SdkInitListener(this), false);
                }

            } else {
                // With the SDK already up, only app components need starting, which also happens
                // on each repeated start command.
                FileLogger.logInfo(logTag, "sdk is already initialized so initializing app components");
                initAppComponents();
            }
        } else {
            // No auth token, so the service is not needed
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    final void initAppComponents() {
        // Runs the weather refresh with false before the timers start.
        setEligibility(false);
        SponsorRewardCompletionTracker.getInstance().startRetry();
        // The VPN request state is cleared before the timer starts, so the first tick sees no
        // pending request.
        runningProcessTimer.resetVpnRequestState();
        runningProcessTimer.startTimer();
        CountrySupportChecker countrySupportChecker = (CountrySupportChecker) Injector
                .get(CountrySupportChecker.class);
        countrySupportChecker.ensurePolling();
        EarnedBytesUploader earnedBytes = Injector.get(EarnedBytesUploader.class);
        earnedBytes.restartTimer();
        // Hands the VPN this app's own UID before the VPN session is reset.
        setVpnUid();
        VpnSessionManager.getInstance().reset();
    }

    /**
     * Looks up this app's UID through PackageManager and passes it to VpnFacade.setAttemptCount;
     * if the lookup fails it only logs, and nothing is set.
     */
    private void setVpnUid() {
        try {
            VpnFacade.setAttemptCount(getPackageManager().getApplicationInfo(getPackageName(), 0).uid);
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.logError(logTag, "Package Name Not Found.");
        }
    }

    /**
     * API to set eligible installed & signed application UID
     */
    public void setAllowUids(Map<Integer, AppInfo> appInfoMap, Map<String, UsageRecord> pkgToUsageMap,
            boolean isRewardClaimed) {
        // appPackageList collects the packages that will be routed through the VPN; currentList
        // only feeds the log line below.
        List<String> appPackageList = new ArrayList<String>();
        List<String> currentList = new ArrayList<String>();
        for (int keyId : appInfoMap.keySet()) {
            currentList.add(appInfoMap.get(keyId).getPackageName());
            FileLogger.logInfo(logTag,
                    "setAllowUids=> currentList: packageName = " + appInfoMap.get(keyId).getPackageName()
                            + ", isSignedAppAllowed: " + appInfoMap.get(keyId).isAllowStoreSignedOnly());
        }
        FileLogger.logInfo(logTag, "setAllowUids=> mIsPackageInstalled: " + packageInstalled + " , IS_RESET_DONE: "
                + preferences.getBoolean(PreferenceKey.IS_RESET_DONE, true) + " , forceCheck: " + isRewardClaimed);
        // A rebuild happens when a package install was flagged, a reset is pending, the catalog
        // differs from the stored one, or the caller forces it; otherwise the VPN keeps its
        // previous configuration. The catalog comparison runs only if the first two checks are
        // false.
        if (packageInstalled || preferences.getBoolean(PreferenceKey.IS_RESET_DONE, true)
                || isCatalogAppListChanged(appInfoMap) || isRewardClaimed) {
            FileLogger.logInfo(logTag, "setAllowUids=> ************entered to set uids***********");
            // Clearing both triggers here means the next call with the same catalog skips the
            // rebuild.
            preferences.putBoolean(PreferenceKey.IS_RESET_DONE, false, true);
            packageInstalled = false;
            Map<Integer, Integer> appServerContentIdPortMap = new HashMap<Integer, Integer>();
            Map<String, Long> appInstallTimeMap = new HashMap<String, Long>();
            Map<Integer, String> sponsoredUidMap = new HashMap<Integer, String>();
            // Fills the field that isSystemSignedPackage relies on inside the loop below.
            packageManager = BaseFreewayApplicationLib.getContext().getPackageManager();
            List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            List<AppInfo> unSignedSponsoredPackages = new ArrayList<AppInfo>();
            // Checks every installed app against every catalog entry, so the cost is the product
            // of both sizes. Package names match case-insensitively, and catalog entries without a
            // package name are skipped.
            for (ApplicationInfo applicationInfo : appList) {
                for (int keyId : appInfoMap.keySet()) {
                    AppInfo appInfo = appInfoMap.get(keyId);
                    if (!TextUtils.isEmpty(appInfo.getPackageName())
                            && appInfo.getPackageName().equalsIgnoreCase(applicationInfo.packageName)) {
                        /**
                         * Checks whether the package is signed with the
                         * platform key.
                         */
                        boolean isAppInstalledFromGooglePlayStore = isSystemSignedPackage(applicationInfo.packageName);
                        // The abuse flag is used only when a store-signed-only app is rejected: a
                        // null or true flag queues the app for reporting.
                        Object flag = AbuseTracker.getInstance(getApplicationContext())
                                .getFlag(appInfo.getPackageName());
                        // allow combines the catalog signature with the platform-signature result
                        // for this package.
                        boolean allow = AbuseTracker.getInstance(getApplicationContext()).checkPackageMode(
                                appInfo.getPackageName(), appInfo.getSignature(), isAppInstalledFromGooglePlayStore);
                        // The installed mark stores the platform-signature result, not just the
                        // presence of the package.
                        appInfo.setInstalled(isAppInstalledFromGooglePlayStore);

                        boolean isPackageEnabledForVpn = PerAppVpnManager.getInstance()
                                .isAllowedForVpn(appInfo.getPackageName());
                        boolean isAllowStoreSignedOnly = appInfo.isAllowStoreSignedOnly();
                        // Apps not enabled for VPN are never added. Store-signed-only apps are
                        // added only when allowed, and otherwise may be reported. All other
                        // enabled apps are added. For example, an enabled app with signed-only
                        // true and allow false is reported when its flag is null, and it is not
                        // routed.
                        if (isPackageEnabledForVpn) {
                            if (isAllowStoreSignedOnly) {
                                if (allow) {
                                    int UID = applicationInfo.uid;
                                    appPackageList.add(appInfo.getPackageName());
                                    // Both maps are keyed by UID, so two catalog packages sharing
                                    // one UID overwrite each other, and the later one wins.
                                    appServerContentIdPortMap.put(UID, appInfo.getId());
                                    sponsoredUidMap.put(UID, appInfo.getPackageName());
                                    // An install time is recorded only when the usage map has an
                                    // entry for the package.
                                    if (pkgToUsageMap.containsKey(appInfo.getPackageName())) {
                                        appInstallTimeMap.put(appInfo.getPackageName(),
                                                pkgToUsageMap.get(appInfo.getPackageName()).getInstallTime());
                                    }
                                } else {
                                    if (flag == null || (Boolean) flag) {
                                        unSignedSponsoredPackages.add(appInfo);
                                    }
                                }
                            } else {
                                // add all campaign package if isAllowStoreSignedOnly is false
                                appPackageList.add(appInfo.getPackageName());
                                int UID = applicationInfo.uid;
                                appServerContentIdPortMap.put(UID, appInfo.getId());
                                sponsoredUidMap.put(UID, appInfo.getPackageName());
                                if (pkgToUsageMap.containsKey(appInfo.getPackageName())) {
                                    appInstallTimeMap.put(appInfo.getPackageName(),
                                            pkgToUsageMap.get(appInfo.getPackageName()).getInstallTime());
                                }
                            }
                        }
                        // The log labels allow as isAppInstalledFromGooglePlayStore, though it
                        // holds the checkPackageMode result.
                        FileLogger.logInfo(logTag, "setAllowUids=> App info which need to send inside vpn: "
                                + "packageName:= " + applicationInfo.packageName + " UID:= " + applicationInfo.uid
                                + " isPackageEnabledForVpn:= " + isPackageEnabledForVpn
                                + " isAllowStoreSignedOnly:= " + isAllowStoreSignedOnly
                                + " isAppInstalledFromGooglePlayStore:= " + allow);
                    }

                }
            }
            // report unsigned app install to server
            AbuseTracker.getInstance(getApplicationContext()).reportUnsignedApps(unSignedSponsoredPackages);
            // The new list reaches the VPN before the change check, so a disconnect below applies
            // to the new configuration.
            VpnFacade.setStringList(appPackageList);
            boolean isPackageListChanged = false;
            List<String> oldPackageList = FreewayUtils.getAppPackageNames();
            // A change is detected only when both the old and new lists are non-empty and differ
            // as sets. Old [a,b] and new [a,c] is a change; old [a,b] and new [b,a] is not; an
            // empty old or new list never counts as a change.
            if ((oldPackageList != null) && (oldPackageList.size() > 0) && (appPackageList.size() > 0)) {
                if (!oldPackageList.containsAll(appPackageList) || !appPackageList.containsAll(oldPackageList))
                    isPackageListChanged = true;
            }
            // Read before the setters below so the log shows the previous UID map.
            Map<Integer, String> previousUidMap = VpnFacade.getNameMap();
            // The FreewayUtils copies become the old values that the next call and
            // isCatalogAppListChanged compare against.
            FreewayUtils.setAppPackageNames(appPackageList);
            FreewayUtils.setInstallTimes(appInstallTimeMap);
            FreewayUtils.setUidMap(appServerContentIdPortMap);
            FreewayUtils.setCampaignMap(appInfoMap);
            VpnFacade.setIntegerConfigs(appServerContentIdPortMap);
            VpnFacade.setStringConfigs(sponsoredUidMap);
            FileLogger.logInfo(logTag, "******************<Sponsored packages to set in vpn>*************************");
            FileLogger.logInfo(logTag,
                    "setAllowUids=> "
                            + (((oldPackageList != null) && (oldPackageList.size() != 0))
                                    ? "old sponsored Package List: " + oldPackageList.toString()
                                    : "old sponsored Package List is blank"));
            FileLogger.logInfo(logTag,
                    "setAllowUids=> "
                            + (((appPackageList != null) && (appPackageList.size() != 0))
                                    ? "current sponsored Package List: " + appPackageList.toString()
                                    : "current sponsored Package List is blank"));
            FileLogger.logInfo(logTag,
                    "setAllowUids=> "
                            + (((appServerContentIdPortMap != null) && (appServerContentIdPortMap.size() != 0))
                                    ? "current sponsored Uids to sponsored ContentId map: "
                                            + appServerContentIdPortMap.toString()
                                    : "current sponsored Uids to sponsored ContentId map blank map is blank"));
            FileLogger
                    .logInfo(logTag,
                            "setAllowUids=> "
                                    + (((previousUidMap != null) && (previousUidMap.size() != 0))
                                            ? "old sponsored Uids to sponsored Packages map: "
                                                    + previousUidMap.toString()
                                            : "old sponsored Uids to sponsored Packages map is blank"));
            FileLogger.logInfo(logTag,
                    "setAllowUids=> "
                            + (((sponsoredUidMap != null) && (sponsoredUidMap.size() != 0))
                                    ? "current sponsored Uids to sponsored Packages map: "
                                            + sponsoredUidMap.toString()
                                    : "current sponsored Uids to sponsored Packages blank map is blank"));
            FileLogger
                    .logInfo(logTag, "******************</Sponsored packages to set in vpn>*************************");

            FileLogger.logInfo(logTag, "setAllowUids=> isPackageListChanged: " + isPackageListChanged);
            // The VPN is disconnected only in overpass mode with a changed list; marking a reward
            // pending on the timer is what the log calls the reconnect request.
            if (FreewayUtils.isOverpass() && isPackageListChanged) {
                FileLogger.logInfo(logTag, "setAllowUids=> disConnecting vpn");
                VpnFacade.disconnectVpn();
                FileLogger.logInfo(logTag, "setAllowUids=> reconnecting request for vpn");
                runningProcessTimer.setRewardPending(true);
            }
        }
    }

    /**
     * Returns true when no campaign map is stored or the sizes differ. Otherwise it looks for each
     * current app in the stored map with the same id and signed-only flag, and any app without a
     * match makes it true. For example, stored {id 7 true, id 9 false} against current {id 7 true,
     * id 9 true} is true. Map keys and other fields are not compared.
     */
    private boolean isCatalogAppListChanged(Map<Integer, AppInfo> appInfoMap) {
        boolean isCatalogAppListChanged = true;
        if ((FreewayUtils.getCampaignMap() != null)
                && (appInfoMap.size() == FreewayUtils.getCampaignMap().size())) {
            isCatalogAppListChanged = false;
            for (int key : appInfoMap.keySet()) {
                AppInfo currentApp = appInfoMap.get(key);
                for (int campaignAppKey : FreewayUtils.getCampaignMap().keySet()) {
                    AppInfo campaignApp = (AppInfo) FreewayUtils.getCampaignMap().get(campaignAppKey);
                    if ((currentApp.getId() == campaignApp.getId())
                            && (currentApp.isAllowStoreSignedOnly() == campaignApp.isAllowStoreSignedOnly())) {
                        isCatalogAppListChanged = false;
                        break;
                    } else {
                        isCatalogAppListChanged = true;
                    }
                }
                if (isCatalogAppListChanged) {
                    break;
                }
            }
        }
        FileLogger.logInfo(logTag, "isCatalogAppListChanged=> is catalog changed: " + isCatalogAppListChanged);
        return isCatalogAppListChanged;
    }

    private void showRewardCompletion() {
        // rewardState is created in onCreate but is recreated here if it is null.
        if (rewardState == null) {
            rewardState = new ExternalRewardsHandler();
        }
        // When rewards are found, one REWARD_EARNED event is sent per id before the completion
        // screen opens.
        boolean externalRewardCompletionModel = rewardState.checkExternalRewards();
        if (externalRewardCompletionModel) {
            sendRewardEvents(rewardState.getRewardIds());
            Intent i = new Intent();
            // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
            // brings an existing instance forward instead of stacking a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.setComponent(new ComponentName(getPackageName(), ExternalRewardCompletionActivity.class.getName()));
            startActivity(i);
        }
    }

    /**
     * Lifecycle method.
     */
    @Override
    public void onDestroy() {
        // Teardown undoes onCreate and onStartCommand: it stops the timers, drops the foreground
        // state and removes every registered listener.
        StatusNotifyManager.getInstance().deleteObserver(this);
        FileLogger.logError(logTag, "onDestroy");
        // Debug mode, which gates the reward completion screen, is switched off with the service.
        AppSettings.debugMode = false;
        SponsorRewardCompletionTracker.getInstance().stopRetryTimer();
        runningProcessTimer.stopTimer();
        stopForegroundNotification();
        instance = null;
        catalogManager.stateHolder.removeObserver(stateListener);
        NetworkStateListener.removeListener(this);
        VpnFacade.removeAuthTokenHandler(this);
        RequestExecutor.clearTimeListener();
        // If user logged in and not logged out just restart service.
        if (preferences.getString(PreferenceKey.APP_AUTH_TOKEN, true) != null) {
            AppUtils.startServiceCompat(getApplicationContext(), FreewayManageTimerService.class);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Service should not be forcibly killed. This makes it a foreground service.
     */
    private void startForegroundNotification() {
        // A second call while already in the foreground does nothing.
        if (!foregroundStarted) {
            foregroundStarted = true;
            // Tapping the notification opens FreewayLauncherActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, FreewayLauncherActivity.class), Intent.FLAG_ACTIVITY_NEW_TASK);
            // AppSettings.notificationPrefix is passed as the notification channel id.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                    AppSettings.notificationPrefix);
            notificationBuilder
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(AppUtils.getAppIconResId()).setContentIntent(pendingIntent);

            startForeground(notificationId, notificationBuilder.build());
        }
    }

    /**
     * stopForeground(true) also removes the notification; the flag lets a later start post it
     * again.
     */
    private void stopForegroundNotification() {
        if (foregroundStarted) {
            foregroundStarted = false;
            stopForeground(true);
        }
    }

    @Override
    public void onServerTime(String format, long serverTime) {
        // Stores the server time and its format as the app's time anchor.
        AppUtils.saveServerAnchorTime(format, serverTime);
    }

    /**
     * Reports tunnel on/off events and broadcasts the new vpn state. When the
     * current connection state is IDLE, a reconnect is requested and DELETED is
     * broadcast instead.
     *
     * @param vpnState
     *            the state reported by the observable
     */
    private void onVpnStateChanged(VpnState vpnState) {
        // The live state from VpnFacade, not the argument, decides the path. If VpnFacade reports
        // IDLE, DELETED is broadcast and an off event is sent even when the argument says
        // CONNECTED.
        VpnState state = VpnFacade.getConnectionState();
        FileLogger.logInfo(logTag, " current state: " + state.toString());
        if (state == VpnState.IDLE) {
            broadcastVpnState(VpnState.DELETED);
            runningProcessTimer.resetVpnRequestState();
            Map<String, Object> params = buildEventParams(false);
            MetricsTracker tracker = Injector.get(MetricsTracker.class);
            tracker.trackEventInternal(EventType.FREEWAY_TUNNEL, params,
                    TrackingOptions.Provider.Freeway);
        } else {
            // Reached only when VpnFacade is not IDLE: CONNECTED sends an on event, FAILED, IDLE
            // and DELETED reset the timer and send an off event, and any other state sends no
            // event.
            if (vpnState != null) {
                switch (vpnState) {
                    case CONNECTED:
                        Map<String, Object> params = buildEventParams(true);
                        MetricsTracker tracker = Injector.get(MetricsTracker.class);
                        tracker.trackEventInternal(EventType.FREEWAY_TUNNEL, params,
                                TrackingOptions.Provider.Freeway);

                        break;
                    case FAILED:
                    case IDLE:
                    case DELETED:
                        runningProcessTimer.resetVpnRequestState();
                        Map<String, Object> notConnectedparams = buildEventParams(false);
                        MetricsTracker notConnectedtracker = (MetricsTracker) Injector
                                .get(MetricsTracker.class);
                        notConnectedtracker.trackEventInternal(EventType.FREEWAY_TUNNEL,
                                notConnectedparams, TrackingOptions.Provider.Freeway);
                        break;
                    default:
                        break;
                }
            }
            FileLogger.logInfo(logTag, "state " + vpnState);
            // Every non-null argument is broadcast, including states that sent no event.
            if (vpnState != null) {
                broadcastVpnState(vpnState);
            }
        }
    }

    /**
     * Builds FREEWAY_TUNNEL params with on_or_off set to "1" or "0". For example, with appId 5,
     * campaignId 3 and a package name set, a connected event carries all four values; with
     * campaignId 0 it carries only on_or_off. The off path also clears the three static fields.
     */
    private Map<String, Object> buildEventParams(boolean isVpnConnected) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (isVpnConnected) {
            if ((packageName != null) && (appId != 0) && (campaignId != 0)) {
                params.put(MetricsTracker.EventParam.campaignId.toString(),
                        String.valueOf(campaignId));
                params.put(MetricsTracker.EventParam.appId.toString(), String.valueOf(appId));
                params.put(MetricsTracker.EventParam.packageName.toString(), packageName);
            }
            params.put(MetricsTracker.EventParam.on_or_off.toString(), "1");
        } else {
            appId = 0;
            campaignId = 0;
            packageName = null;
            params.put(MetricsTracker.EventParam.on_or_off.toString(), "0");
        }
        return params;
    }

    private void broadcastVpnState(VpnState vpnState) {
        FileLogger.logInfo(logTag, vpnState.name());

        Intent intent = new Intent();
        intent.setAction("com.meltario.smb.android.vpn_state.roamfree");
        intent.putExtra("state", vpnState.name());
        // sendBroadcastSync runs the local receivers on this thread before returning.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
    }

    @Override
    public void update(Observable observable, Object obj) {
        // A null payload is ignored; any other payload must be a VpnState because it is cast
        // without a check.
        if (obj != null) {
            FileLogger.logInfo(logTag, "ManageTimerService update is called." + ((VpnState)obj).toString());
            onVpnStateChanged((VpnState)obj);
            // The session status is resolved after the tunnel events and broadcast for the same
            // state.
            updateSessionState((VpnState)obj);
        }
    }

    /**
     * CONNECTED resolves the session as active and IDLE as inactive; all other states leave it
     * unchanged.
     */
    private void updateSessionState(final VpnState vpnState) {
        FileLogger.logInfo(logTag, "setSessionState state = " + vpnState);
        if (vpnState == VpnState.CONNECTED) {
            sdk.resolveSessionStatus(true, true);
        } else if (vpnState == VpnState.IDLE) {
            sdk.resolveSessionStatus(false, true);
        }
    }

    @Override
    public void onNetworkStateChanged(Intent intent, NetworkStateEvent networkStateEvent) {
        handleNetworkChange(networkStateEvent);
    }

    /**
     * API to handle different network state changes.
     *
     * @param recState
     *            Network state event
     */
    private void handleNetworkChange(NetworkStateEvent recState) {
        FileLogger.logInfo(logTag, "***** STARTS *****");
        FileLogger.logInfo(logTag,
                "sNetworkStatus : " + networkStatus.getState() + " Type: " + networkStatus.getType());
        FileLogger.logInfo(logTag, "New NetworkStatus : " + recState.getState() + " Type: " + recState.getType());
        // This comparison only produces a log line; eligibility is not changed here.
        if ((networkStatus.getState() != recState.getState())
                || (networkStatus.getType() != recState.getType())) {
            FileLogger.logInfo(logTag, "Network change found. Eligibility = false");
        }

        switch (recState.getState()) {
            case CONNECTED:
                FileLogger.logInfo(logTag, "Case: Connected");
                if ((recState.getState() == ConnectivityUtil.ConnectionState.CONNECTED)
                        && (networkStatus.getState() != recState.getState())) {
                    setEligibility(true);
                    refreshVpnSession();
                    sendNetworkChange();
                }
                break;
            case NOT_CONNECTED:
            case NO_CONNECTION:
                FileLogger.logInfo(logTag, "Case : Not Connected || No Connection || Roaming.");
                // Losing connectivity only logs; nothing is torn down.
                if ((networkStatus.getState() != ConnectivityUtil.ConnectionState.NOT_CONNECTED)
                        && (networkStatus.getState() != ConnectivityUtil.ConnectionState.NO_CONNECTION)) {
                    FileLogger.logInfo(logTag, "Total Connectivity Lost");
                }
                break;
            case CONNECTING:
                FileLogger.logInfo(logTag, "Case : Connection");
                break;
            default:
                break;
        }
        // Updated after the switch so the checks above compare against the previous event.
        networkStatus = recState;
        FileLogger.logInfo(logTag, "Updated sNetworkStatus : " + networkStatus.getState());
        FileLogger.logInfo(logTag, "***** ENDS *****");
    }

    private void setEligibility(boolean isConnected) {
        // Delegates to the weather refresh with the connected flag.
        WeatherManager.getInstance().refreshWeather(isConnected);
    }

    private void refreshVpnSession() {
        // The SDK is initialized without a listener if it is not up yet, and the VPN stats are
        // then refreshed.
        if (!sdk.isSdkInitialized()) {
            sdk.initializeSdk(null);
        }
        configureVpn();
    }

    private void sendNetworkChange() {
        // MCC and MNC here come from Fonts.getMccMnc; when they are unavailable, the event is sent
        // with empty params.
        String[] mccMnc = Fonts.getMccMnc(getApplicationContext());
        Map<String, Object> params = new HashMap<String, Object>();
        if (mccMnc != null && mccMnc.length > 0) {
            params.put(MetricsTracker.EventParam.mcc.toString(), mccMnc[0]);
            params.put(MetricsTracker.EventParam.mnc.toString(), mccMnc[1]);
        }
        eventTracker.trackEventWithProperties(MetricsTracker.EventType.DEVICE_NETWORK_CHANGE, params);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Persists that the task was removed; the flag is written before super runs.
        preferences.putBoolean(PreferenceKey.IS_APP_IS_KILLED, true, true);
        FileLogger.logInfo(logTag,
                "onTaskRemoved " + preferences.getBoolean(PreferenceKey.IS_APP_IS_KILLED, true));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onComplete() {
        // Forces a logout at most once per start command, guarded by connectRequested.
        if (!connectRequested) {
            BaseFreewayApplicationLib.getInstance().forceLogout(false);
            connectRequested = true;
        }
    }

    /**
     * Compares the first signature of the package with the first signature of the "android"
     * package. It returns false when the package is unknown or has no signatures, and needs
     * packageManager to be set first.
     */
    private boolean isSystemSignedPackage(String pkgname) {
        boolean flag = false;
        try {
            PackageInfo app = packageManager.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
            PackageInfo sys = packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if ((app != null) && (app.signatures != null)) {
                flag = sys.signatures[0].equals(app.signatures[0]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package is treated as not system signed
        }
        return flag;
    }

    private void sendRewardEvents(List<Integer> campaignIds) {
        // A null or empty list sends nothing; otherwise each id gets its own REWARD_EARNED event
        // to all providers, tagged with the stored operator id.
        if ((campaignIds != null) && (campaignIds.size() > 0)) {
            for (int campaignId : campaignIds) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(MetricsTracker.EventParam.campaignId.toString(), String.valueOf(campaignId));
                params.put(MetricsTracker.EventParam.operatorId.toString(), String.valueOf(
                        preferences.getInt(PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true)));
                MetricsTracker tracker = Injector.get(MetricsTracker.class);
                tracker.trackEventInternal(MetricsTracker.EventType.REWARD_EARNED, params,
                        TrackingOptions.Provider.All);
            }
        }
    }

    /**
     * Static, so the stored sponsored state can be cleared without a running service.
     */
    public static void clearSponsoredPackages() {
        FreewayUtils.reset();
    }

    /**
     * Pushes each new catalog index into the VPN and the app. AVAILABLE falls through into the
     * shared path after the optional debug reward screen.
     */
    private class StateChangeHandler extends ValueObserver<CatalogManager.CatalogState> {

        @Override
        public void onChange(Value<CatalogManager.CatalogState> newState, Object... args) {
            CatalogManager.CatalogState state = newState.getValue();
            FileLogger.logInfo(logTag, "state: " + state.toString());
            switch (state) {
                case AVAILABLE:
                    if (AppSettings.debugMode) {
                        showRewardCompletion();
                    }
                case NO_CHANGE:
                case NOT_AVAILABLE:
                    // Every state that reaches this point rebuilds the index, even NO_CHANGE.
                    CampaignIndex index = catalogManager.buildCampaignIndex();
                    if (EnvironmentMode.isNotProduction()) {
                        for (String key : index.usageByKey.keySet()) {
                            UsageRecord usage = index.usageByKey.get(key);
                            FileLogger.logError(logTag, "usages CampaignId to set: " + usage.getCampaignId());
                        }
                    }
                    // pkgUsageMap is the same map object as index.usageByKey, so the VPN session
                    // added below also reaches setAllowUids as usage data.
                    Map<String, UsageRecord> pkgUsageMap = index.usageByKey;
                    UsageRecord vpnSession = VpnSessionManager.getInstance().getVpnSession();
                    if (vpnSession != null) {
                        pkgUsageMap.put(getPackageName(), vpnSession);
                    }
                    // These maps go to the VPN before setAllowUids, so UID routing is built on top
                    // of the new campaign maps.
                    VpnFacade.setSessionMap(pkgUsageMap);
                    VpnFacade.setIdMap(index.campaignIdByRef);
                    VpnFacade.setFlagMap(index.inAppByCampaign);
                    VpnFacade.setValueMap(index.campaignIdByCampaign);
                    FreewayUtils.setNameMap(index.keyByRef);
                    Map<Integer, AppInfo> packageByRef = index.packageByRef;
                    // With no package map, the allowed UIDs stay as they were.
                    if (packageByRef != null) {
                        setAllowUids(packageByRef, index.usageByKey, false);
                    }
                    // Offer notifications run only while the app is not in the foreground.
                    if (!AppUtils.isAppInForegroundState(getApplicationContext(),
                            getPackageName())) {
                        offerNotificationManager.runInBackground();
                    }
                    SessionTracker tracker = Injector.get(SessionTracker.class);
                    // Reward info from the same index updates the session tracker after the VPN
                    // setup.
                    tracker.updateUsage(index.rewardInfoByKey);
                    break;
                default:
                    break;
            }
        }
    }
}
