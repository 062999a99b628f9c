/*
 * Polls every 1500 ms on a one-thread scheduler to find whether a sponsored app is in front. From
 * that it drives the VPN request state, the sponsored overlay notification, session notifications
 * and reward events. start3 must run before startTimer, because ticks and stopTimer use what it
 * injects. Each tick calls updateForegroundApp, which builds a ProcessState, advances
 * vpnRequestState and sends a bundle to ForegroundAppHandler. That handler may call
 * resumeVpnForApp, whose restart disconnects the VPN and relaunches DummyActivity from update.
 * vpnRequestState, currentAppName and lastForegroundApp are shared by the scheduler thread, the
 * handler thread and observer callbacks.
 */
package com.meltario.smb.backgroundtask;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppSessionTracker;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppUtils.AppFlag;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.SessionTracker;
import com.meltario.freeway.android.SponsorRewardCompletionTracker;
import com.meltario.freeway.android.SponsoredAppDownloadTracker;
import com.meltario.freeway.android.SponsoredNotification;
import com.meltario.freeway.android.StatusNotifyManager;
import com.meltario.freeway.android.SubscriptionChecker;
import com.meltario.freeway.android.VpnSessionManager;
import com.meltario.freeway.android.catalog.WebApiRequests.RequestOptions;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.vpn.VpnController;
import com.meltario.freeway.android.events.TrackingOptions.SendPolicy;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.MetricsTracker.EventParam;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.ui.TransparentNotifyActivity;
import com.meltario.freeway.android.util.ProgressCallback;
import com.meltario.freeway.android.util.FreewayTypes.OfferType;
import com.meltario.freeway.android.vpn.ui.DummyActivity;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.usage.UsageRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles background check of foreground process , scheduling inapp and dataapp refresh, connecting and disconnecting vpn
 * 
 */
public class RunningProcessTimer
		implements Injector.Component,
		RewardCompletionTracker.RewardListener,
		SponsorRewardCompletionTracker.CampaignCompletionListener,
		Observer {
	// / all the dependent modules
	MetricsTracker eventTracker;
	/**
	 * Package-private so the tick task and handlers can read it; this and the other injected
	 * collaborators stay null until start3 runs.
	 */
	PreferenceStore preferences;
	CatalogManager campaignManager;
	RewardCompletionTracker rewardManager;
	private SubscriptionChecker overlayController;
	private SessionTracker usageRecorder;
	private VpnController connectionMonitor;
	private ConfigParams configParams;

	static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "CheckRunningProcessTimer");
	/**
	 * Resolved once at class initialization, so the injector must already supply these before the
	 * class is first used.
	 */
	static final FreewaySdkManager sdkManager = Injector.get(FreewaySdkManager.class);
	static final BranchManager branchManager = Injector.get(BranchManager.class);

	// / reward completion helper
	private SponsorRewardCompletionTracker eventDispatcher;

	// / params used in the scheduled task
	static final int POLL_INTERVAL = 1500;
	/**
	 * Zero delay runs the first tick at once when startTimer is called.
	 */
	private static final int INITIAL_DELAY = 0;
	/**
	 * A single worker thread runs every tick in turn.
	 */
	private static final int CORE_POOL_SIZE = 1;

	Context context;
	/**
	 * The what code sent to refreshHandler each tick; RefreshHandler ignores it.
	 */
	static final int FOREGROUND_LISTEN = 0;
	/**
	 * App name of the visible sponsored app, written by ForegroundAppHandler and read by
	 * launchNotifyActivity; cleared whenever sponsorship or visibility is lost.
	 */
	String currentAppName = "";
	/**
	 * Changed only through setTopPackageName; compared with currentAppName before the notify
	 * activity is launched.
	 */
	String topPackageName = "";

	// state of the vpn connect request
	enum VpnRequestState {
		CONNECT_VPN,
		CONNECTING_REQUEST,
		REQUEST_SENT,
		CONNECTED
	}
	/**
	 * Lifecycle: CONNECT_VPN, then CONNECTING_REQUEST (updateVpnRequestState with network up),
	 * then REQUEST_SENT (resumeVpnForApp restarting), then CONNECTED (update on
	 * VpnState.CONNECTED). stopTimer, resetVpnRequestState and several failure paths return it to
	 * CONNECT_VPN. It is volatile because the scheduler, the handler and observer threads all read
	 * it.
	 */
	volatile VpnRequestState vpnRequestState = VpnRequestState.CONNECT_VPN;

	/**
	 * De-dup key: ForegroundAppHandler handles a launch only when the current app name differs
	 * from this one, ignoring case.
	 */
	String lastForegroundApp = "";
	private AppSessionTracker notificationHelper;
	private RequestOptions userSession;

	private PackageManager packageManager;
	private int appCode;
	String packageName;
	/**
	 * Captured once in the constructor; true makes findForegroundApp use checkSponsoredApp instead
	 * of scanning processes.
	 */
	private boolean isSupportedDevice;
	/**
	 * Last overlay state applied; updateOverlay touches vpnNotifier only when the newly computed
	 * value differs.
	 */
	private boolean overlayShown;
	private SponsoredNotification vpnNotifier;
	/**
	 * Lets updateForegroundApp advance the request state even with no sponsored app in front;
	 * resumeVpnForApp clears it.
	 */
	private boolean rewardPending;
	/**
	 * Handle of the scheduled tick, which stopTimer cancels.
	 */
	private ScheduledFuture checkTask;
	/**
	 * False until the first tick has done its reporting; stopTimer resets it.
	 */
	boolean timerStarted;
	/**
	 * Set when restartVpn disconnects a connected VPN, so update can launch DummyActivity once the
	 * disconnect settles.
	 */
	private boolean restartVpnPending;


	/**
	 * The default Handler constructor binds to the looper of the thread building this timer, so
	 * messages are handled there, not on the scheduler thread.
	 */
	private Handler foregroundHandler = new ForegroundAppHandler(this);

	Handler refreshHandler = new RefreshHandler(this);

	private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE);
	ProgressCallback progressListener;

	/**
	 * Callback used from VPN controller when ever there is a
	 * state change.
	 */
	@Override
	public synchronized void update(Observable observable, Object data) {

		// A null notification is ignored; anything else is cast to VpnState.
		if (data != null) {
			final VpnState state = (VpnState) data;

			FileLogger.logInfo(logTag, "CheckRunningProcessTimer update is called." + state.toString());
			FileLogger.logInfo(logTag, "onVpnStateChanged callback method of CheckRunningProcessTimer is called.");

			// Every state change resets the de-dup names, so the next tick treats the foreground
			// app as newly launched.
			lastForegroundApp = "";
			currentAppName = "";

			if (state == VpnState.CONNECTED) {
				// check app token before completing the connection
				String authToken = preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);
				// A connection that completes after logout is torn down together with the timer.
				if (TextUtils.isEmpty(authToken)) {
					stopAndDisconnect();
					return;
				}
				vpnRequestState = VpnRequestState.CONNECTED;
			} else if (state != VpnState.DISCONNECTING &&
					state != VpnState.CONNECTING && restartVpnPending) {
				// Second half of restartVpn: once the state has settled (not CONNECTED, CONNECTING
				// or DISCONNECTING), the flag is consumed once and DummyActivity is launched to
				// connect again.
				restartVpnPending = false;
				launchDummyActivity();
			}
		}
	}

	/**
	 * Constructor used to create timer
	 * 
	 * @param context
	 *            A Android context
	 */
	public RunningProcessTimer(Context context) {
		// Only reads from context here; the collaborators come later from start3.
		this.context = context;
		notificationHelper = new AppSessionTracker(context);
		packageManager = this.context.getPackageManager();
		appCode = FreewayUtils.getAppUid(this.context);
		packageName = this.context.getPackageName();
		// Evaluated once, so granting usage access later does not change findForegroundApp for
		// this instance.
		isSupportedDevice = AppUtils.isUsageAccessGranted();
	}

	/**
	 * Sets the listener notified on every timer tick
	 * 
	 * @param progressListener
	 *            Interface handle to listen to timer events
	 */
	public void setProgressListener(ProgressCallback progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Synchronized like updateVpnRequestState and resumeVpnForApp, so a reset cannot interleave
	 * with their read-then-write of the state.
	 */
	public synchronized void resetVpnRequestState() {
		vpnRequestState = VpnRequestState.CONNECT_VPN;
		FileLogger.logInfo(logTag, "mVpnRequestState set in connect.");
	}

	/**
	 * Result of the foreground check; the default values (null, false, false) mean no sponsored
	 * app was found.
	 */
	class ProcessState {
		String packageName;
		boolean isSponsored;
		boolean isForeground;
	}

	/**
	 * Checks the foreground app on every timer tick and updates vpn request state, overlay and notifications.
	 */

	final void updateForegroundApp() {
		ProcessState state = null;
		// This local shadows the topPackageName field, which is left unchanged.
		String topPackageName = AppUtils.getForegroundPackageName(context);

		// When the foreground package is unknown and AppUtils.isSponsoredApp(configParams) holds,
		// this app is taken as the foreground package.
		if(TextUtils.isEmpty(topPackageName) && AppUtils.isSponsoredApp(configParams)) {
			topPackageName = packageName;
		}

		boolean isForegroundAppEmpty = TextUtils.isEmpty(topPackageName);
		connectionMonitor.refresh();
		boolean vpnOn = connectionMonitor.isRunning();
		boolean inAppOffered = campaignManager.isSponsoredDatapassActive();

		// Nothing to track, so the overlay is hidden, the empty foreground is recorded, the verify
		// target is cleared, and no message reaches the handler.
		if(isForegroundAppEmpty && !vpnOn && !inAppOffered) {
			updateOverlay(false);
			usageRecorder.onForeground(topPackageName);
			overlayController.requestVerify(null);
			return;
		}

		if (!isForegroundAppEmpty) {
			rewardManager.checkPackage(topPackageName, false);
			showOfferNotification(topPackageName);
			state = findForegroundApp(topPackageName);
			usageRecorder.onForeground(topPackageName);
		} else {
			// Empty foreground with the VPN running or a datapass active: an empty state still
			// advances the request state and sends a non-sponsored message.
			state = new ProcessState();
		}

		// The request state advances if anything could need a connection: a sponsored app in
		// front, a pending reward, this app in the sponsored list, a running VPN or an active
		// datapass.
		if (state != null &&
				(state.isSponsored || rewardPending || isSponsoredApp(packageName) || vpnOn || inAppOffered)) {
			updateVpnRequestState();
		}
		if (state != null) {
			sendStateMessage(state.isSponsored, state.packageName, topPackageName, state.isForeground);
		}
		// The verify target is the sponsored foreground package only when it is visible and not
		// this app; otherwise null is passed.
		boolean overlayNeeded = state != null && state.isForeground && !TextUtils.equals(topPackageName, packageName);
		if (overlayNeeded) {
			overlayController.requestVerify(topPackageName);
		} else {
			overlayController.requestVerify(null);
		}
	}

	/**
	 * Builds the bundle ForegroundAppHandler reads; only the sponsored case carries the package,
	 * top package, app name and visibility keys.
	 */
	private void sendStateMessage(boolean btnToShow, String packageNameSpon, String topPackage, boolean isVisible) {
		final Message message = new Message();
		final Bundle bundle = new Bundle();
		if (btnToShow) {
			String appName = AppUtils.getAppName(context, packageNameSpon);
			bundle.putString("packagename", packageNameSpon);
			bundle.putString("key_top_package_name", topPackage);
			bundle.putString("key_app_name", appName);
			bundle.putBoolean("key_is_sponsored_app", true);
			bundle.putBoolean("key_is_foreground_app", isVisible);
			// A hidden sponsored app resets the de-dup names here, before the handler runs.
			if (!isVisible) {
				currentAppName = "";
				lastForegroundApp = "";
			}
			AppUtils.AppFlag.IS_IN_PROGRESS.setEnabled(false);
		} else {
			// While IS_IN_PROGRESS is enabled, the four launch flags survive non-sponsored ticks.
			if(!AppUtils.AppFlag.IS_IN_PROGRESS.isEnabled()) {
				clearLaunchFlags();
			}
			currentAppName = "";
			lastForegroundApp = "";
			bundle.putBoolean("key_is_sponsored_app", false);
		}
		message.setData(bundle);
		foregroundHandler.sendMessage(message);
	}

	private ProcessState findForegroundApp(String topPackageName) {
		// With usage access, the foreground package alone decides; otherwise every running process
		// is scanned.
		return isSupportedDevice ? checkSponsoredApp(topPackageName) : scanRunningProcesses(topPackageName);
	}

	@SuppressLint("NewApi")
	private ProcessState checkSponsoredApp(String topPackageName) {
		ProcessState state = new ProcessState();
		final boolean isTopSponsored = isSponsoredApp(topPackageName);
		if (isTopSponsored) {
			state.isSponsored = isTopSponsored;
			state.packageName = topPackageName;
			state.isForeground = true;
		}
		return state;
	}

	private ProcessState scanRunningProcesses(String topPackageName) {
		ProcessState state = new ProcessState();

		//need to consider when more than one sponsor app is open.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
			// Only the first package of each process is checked.
			String pkg = procInfo.pkgList[0];
			boolean sponsored = isSponsoredApp(pkg);

			if (sponsored) {
				state.isSponsored = sponsored;
				state.packageName = pkg;
				// The loop stops at the first sponsored process that is in front; otherwise the
				// last sponsored one found is kept with isForeground false. For example, sponsored
				// A in the background then B on top gives B and true; A alone gives A and false.
				state.isForeground = topPackageName.equalsIgnoreCase(state.packageName);

				if(state.isForeground) {
					break;
				}
			}
		}
		return state;
	}

	private void showOfferNotification(final String packageName) {
		// The parameter shadows the field, so this.packageName is this app. This app in front
		// starts a FREEWAY session, a package with a reward starts a REWARD session, and anything
		// else ends the session.
		if(this.packageName.equalsIgnoreCase(packageName)) {
			notificationHelper.startSession(packageName, AppSessionTracker.SessionType.FREEWAY);
			return;
		}

		if(rewardManager.getReward(packageName) != null) {
			notificationHelper.startSession(packageName, AppSessionTracker.SessionType.REWARD);
			return;
		}

		notificationHelper.endSession();
	}

	// / checks whether an app is in sponsored list or not
	private boolean isSponsoredApp(String packageName) {
		// A null package list means no app is sponsored.
		return FreewayUtils.getAppPackageNames() != null &&
				FreewayUtils.getAppPackageNames().contains(packageName);
	}

	// / updates request connect status based on vpn state
	private synchronized void updateVpnRequestState() {
		// Network down or a request already past CONNECT_VPN: the state falls back to CONNECT_VPN
		// only when the VPN is neither connecting nor connected. For example, REQUEST_SENT with
		// the VPN disconnected resets, while CONNECTED stays. Only CONNECT_VPN with network up
		// advances.
		if (!ConnectivityUtil.isConnected() ||
				vpnRequestState != VpnRequestState.CONNECT_VPN) {
			if (VpnFacade.getConnectionState() != VpnState.CONNECTING &&
					VpnFacade.getConnectionState() != VpnState.CONNECTED) {
				// could not connect because vpn state is not in connecting/
				// connected
				vpnRequestState = VpnRequestState.CONNECT_VPN;
			}
			return;
		}
		vpnRequestState = VpnRequestState.CONNECTING_REQUEST;
	}

	private void clearLaunchFlags() {
		AppFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(false);
		AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
		AppFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.setEnabled(false);
		AppFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
	}
	/**
	 * Displays or hides overlay based on current connection and sponsor state
	 */

	public void updateOverlay(final boolean visible) {
		// Not a sponsored-app config, no sponsored apps visible and download tracking off: the
		// overlay is hidden whatever visible says, and cancelNotification runs each time.
		if(!AppUtils.isSponsoredApp(configParams) && campaignManager != null
				&& !campaignManager.isSponsoredAppsVisible()
				&& !SponsoredAppDownloadTracker.getInstance().isEnabled()) {
			vpnNotifier.cancelNotification();
			overlayShown = false;
			return;
		}

		// visible=true always shows it. Otherwise it needs eligibility plus one of: a connected
		// offer, an active datapass, or this app in front with a sponsored config, download
		// tracking or a connected VPN session.
		final boolean show = visible || (sdkManager.isEligibleForSponsorship() && (isConnectedToOffer()
				|| campaignManager.isSponsoredDatapassActive()
				|| (AppUtils.isAppInForegroundState(context, packageName)
						&& (AppUtils.isSponsoredApp(configParams)
								|| SponsoredAppDownloadTracker.getInstance().isEnabled()
								|| VpnSessionManager.getInstance().isConnected()))));

		// Notification calls happen only on a change, so repeated ticks with the same result
		// neither re-post nor re-cancel.
		if (show != overlayShown) {
			overlayShown = show;
			if (show) {
				vpnNotifier.setSponsored(show);
			}else {
				vpnNotifier.cancelNotification();
			}
		}
	}

	/**
	 * Check to see if device is connected to vpn for a offer it is eligible for.
	 */
	private boolean isConnectedToOffer() {
		VpnController controller = VpnController.getInstance();
		final boolean visible = controller.isRunning() || campaignManager.isSponsoredDatapassActive();
		// Parses as (visible && inAppAvailable) ? connected : false. True needs a running VPN or
		// active datapass, in-app offers available, and VpnFacade reporting CONNECTED.
		return visible && campaignManager.isInAppAvailable() ? VpnFacade.getConnectionState() == VpnState.CONNECTED : false;
	}

	/**
	 * Restarts the vpn for the given app when auto connect is enabled, or disconnects it when sponsorship is not available.
	 */
	final synchronized void resumeVpnForApp(final String appPackage) {
		// The pending reward is cleared first, on every path.
		rewardPending = false;
		// Ineligible: a connected VPN is dropped and the request reset; if it is not connected,
		// vpnRequestState is left as it was.
		if(!sdkManager.isEligibleForSponsorship()) {
			if( VpnFacade.getConnectionState() == VpnState.CONNECTED) {
				restartVpnPending = false;
				VpnFacade.disconnectVpn();
				vpnRequestState = VpnRequestState.CONNECT_VPN;
			}
			return;
		}

		final boolean autoConnect = preferences.getBoolean(PreferenceStore.PreferenceKey.AUTO_CONNECT_VPN, true);
		// Goes on only with auto connect on and either no package or a package among the campaign
		// keys; a non-campaign package resets to CONNECT_VPN.
		if(!autoConnect || !(TextUtils.isEmpty(appPackage) || campaignManager.getCampaignKeys().contains(appPackage))) {
			vpnRequestState = VpnRequestState.CONNECT_VPN;
			return;
		}

		rewardPending = false;
		// REQUEST_SENT stops the handler from resuming again until update sets CONNECTED or
		// updateVpnRequestState sees the VPN neither connecting nor connected.
		vpnRequestState = VpnRequestState.REQUEST_SENT;
		if (!TextUtils.isEmpty(appPackage)) {
			setServiceOfferInfo(appPackage);
		}

		restartVpn();
		FileLogger.logInfo(logTag, "Vpn restart");
	}

	/**
	 * Copies the package's session record IDs into FreewayManageTimerService; without a record
	 * they are set to 0 and null, so earlier offer info is not kept.
	 */
	private void setServiceOfferInfo(final String appPackage) {
		UsageRecord record = null;
		if(VpnFacade.getSessionMap() != null && VpnFacade.getSessionMap().get(appPackage) != null) {
			record = (UsageRecord) VpnFacade.getSessionMap().get(appPackage);
		}

		if (record != null) {
			FreewayManageTimerService.appId = record.getContentId();
			FreewayManageTimerService.campaignId = record.getCampaignId();
			FreewayManageTimerService.packageName = appPackage;
		} else {
			FreewayManageTimerService.appId = 0;
			FreewayManageTimerService.campaignId = 0;
			FreewayManageTimerService.packageName = null;
		}
	}

	private void restartVpn() {
		VpnState state = VpnFacade.getConnectionState();
		FileLogger.logInfo(logTag, "CheckRunningProcessTimer restartVpn is called." + state.toString());
		// Connected: it disconnects and leaves the reconnect to update through restartVpnPending.
		// While CONNECTING or DISCONNECTING it does nothing. In any other state it launches
		// DummyActivity at once.
		if(state == VpnState.CONNECTED) {
			restartVpnPending = true;
			VpnFacade.disconnectVpn();
		}else if (state != VpnState.CONNECTING &&
				state != VpnState.DISCONNECTING){
			launchDummyActivity();
		}
	}

	/**
	 * Tracks an external app launch unless it came from the vpn confirmation dialog, an internal launch,
	 * the notification dialog or a system dialog, and clears the matching flags.
	 */
	final void handleAppLaunch(final String currentAppName) {
		// A null package returns without touching any flag.
		if(currentAppName == null) {
			return;
		}

		// Each of the first three flags clears itself, with the dialog-OK flag, and returns before
		// any tracking.
		if (AppFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.isEnabled()) {
			AppFlag.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.setEnabled(false);
			AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
			return;
		}
		if (AppFlag.IS_APP_INTERNAL_LAUNCH.isEnabled()) {
			AppFlag.IS_APP_INTERNAL_LAUNCH.setEnabled(false);
			AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
			return;
		}
		if (AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.isEnabled()) {
			AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
			return;
		}

		// A set system-dialog flag suppresses the event; it is cleared at the end either way.
		if (!AppFlag.IS_SYSTEM_DIALOG_CONTINUE.isEnabled()) {

			int appId = 0;
			int campaignId = 0;
			UsageRecord record = null;
			if(VpnFacade.getSessionMap() != null &&
					VpnFacade.getSessionMap().get(currentAppName) != null) {
				record = (UsageRecord) VpnFacade.getSessionMap().get(currentAppName);
			}

			if (record != null) {
				appId = record.getContentId();
				campaignId = record.getCampaignId();
			}

			Map<String, Object> appLaunchEventParams = new HashMap<String, Object>();
			// IDs are attached only when both are non-zero; otherwise the event is still tracked
			// with empty params.
			if (appId != 0 && campaignId != 0) {
				appLaunchEventParams.put(EventParam.campaignId.toString(), String.valueOf(campaignId));
				appLaunchEventParams.put(EventParam.appId.toString(), String.valueOf(appId));
				appLaunchEventParams.put(EventParam.packageName.toString(), currentAppName);
			}
			// Taken from the injector rather than from the eventTracker field.
			MetricsTracker eventTracker = Injector.get(MetricsTracker.class);
			eventTracker.trackEventWithProperties(EventType.APP_LAUNCH_FROM_EXTERNAL, appLaunchEventParams);
		}

		AppFlag.IS_SYSTEM_DIALOG_CONTINUE.setEnabled(false);
	}

	/**
	 * Launches the transparent notify activity for the current app
	 * 
	 * @param isOverpassActive
	 *            A Boolean param indicating overpass exclusive app or not
	 */
	void launchNotifyActivity(boolean isOverpassActive) {

		// NEW_TASK lets startActivity work from a context that is not an Activity.
		final Intent launchIntent = new Intent();
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		launchIntent.setComponent(new ComponentName(context.getPackageName(),
				TransparentNotifyActivity.class.getName()));
		// Uses the shared currentAppName written by ForegroundAppHandler.
		launchIntent.putExtra("appName", currentAppName);
		launchIntent.putExtra("isOverpassOffer", isOverpassActive);
		context.startActivity(launchIntent);

	}

	public void setTopPackageName(String topPackageName) {
		this.topPackageName = topPackageName;
	}

	/**
	 * Launches the dummy activity used to start the vpn.
	 */
	private void launchDummyActivity() {
		preferences = Injector.get(PreferenceStore.class);


		String thisApp = context.getPackageName();
		Intent launchIntent = new Intent();
		// Launching DummyActivity is how a connect is started, both from restartVpn and from
		// update after a pending disconnect.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		launchIntent.setComponent(new ComponentName(thisApp, DummyActivity.class.getName()));
		context.startActivity(launchIntent);
	}

	/**
	 * Shows the sponsored app message for the given app and clears the current app name.
	 */
	public void setAppSponsored(String appName, boolean isFree) {
		FreewayUtils.showSponsoredToast(context, appName, isFree);
		currentAppName = "";
	}

	public void startTimer() {
		// Needs start3 first, since stopTimer uses eventTracker and vpnNotifier state. stopTimer
		// also nulls progressListener, so a listener must be set again after startTimer.
		updateOverlay(false);
		stopTimer();

		// Fixed-rate ticks every 1500 ms.
		checkTask = scheduler.scheduleAtFixedRate(new RunningProcessTask(this),
				INITIAL_DELAY, POLL_INTERVAL, TimeUnit.MILLISECONDS);
	}

	public synchronized void stopTimer() {
		FileLogger.logError(logTag, "stopTimer called");
		progressListener = null;
		if (checkTask != null) {
			// checkTask is cleared only when cancel succeeds; cancel(true) may interrupt a tick
			// that is running.
			if (checkTask.cancel(true)) {
				FileLogger.logInfo(logTag, "timer stopped");
				checkTask = null;
			}
		}
		vpnRequestState = VpnRequestState.CONNECT_VPN;
		timerStarted = false;

		if(vpnNotifier != null) {
			vpnNotifier.cancelNotification();
		}

		// send pending events immediately
		eventTracker.uploadEventsToServer(SendPolicy.ImmediateEvents);
		eventTracker.resetTimers();
	}
	

	@Override
	/**
	 * Initialize modules using dependency injector
	 */
	public void start3() {

		// Must run before startTimer. It registers this object as a StatusNotifyManager observer
		// and as listener of both reward trackers.
		connectionMonitor = VpnController.getInstance();
		// / load Notify Manager for dispatching VPN status
		vpnNotifier = SponsoredNotification.getInstance(context);

		FileLogger.logInfo(logTag, "CheckRunningProcessTimer init is called");

		StatusNotifyManager.getInstance().addObserver(this);

		preferences = Injector.get(PreferenceStore.class);
		rewardManager = Injector.get(RewardCompletionTracker.class);
		userSession = new RequestOptions(preferences, true, false);
		campaignManager = Injector.get(CatalogManager.class);
		eventTracker = Injector.get(MetricsTracker.class);
		overlayController = (SubscriptionChecker) Injector.get(SubscriptionChecker.class);
		usageRecorder = Injector.get(SessionTracker.class);
		configParams = Injector.get(ConfigParams.class);

		// / listen to reward completion message
		eventDispatcher = SponsorRewardCompletionTracker.getInstance();
		eventDispatcher.setListener(this);
		rewardManager.setListener(this);
	}

	private void stopAndDisconnect() {
		// Reached from update after logout; ticks stop before a connected VPN is dropped.
		stopTimer();
		if (VpnFacade.getConnectionState() == VpnState.CONNECTED) {
			VpnFacade.disconnectVpn();
		}
	}

	private final Handler mainHandler = new Handler();

	@Override
	public void onCampaignCompleted(Content offer) {
		// A null offer skips tracking and the toast task but still forces a catalog refresh.
		if(offer != null) {
			Map<String, Object> eventParams = new HashMap<String, Object>();
			eventParams.put(EventParam.campaignId.toString(), String.valueOf(offer.getId()));
			eventParams.put(EventParam.rewardType.toString(), OfferType.SPONSORED.toString());

			eventTracker.trackEventWithProperties(EventType.REWARD_USE_COMPLETION_SENT, eventParams);
			postOfferCompletion(offer);
		}

		//force a catalog refresh
		campaignManager.refreshNow();
	}

	@Override
	public void onRewardResult(final RewardCompletionTracker.RewardInfo reward, final boolean partialReward) {

		if(reward == null) {
			return;
		}

		FileLogger.logInfo(logTag,
				"rewardCompleted:: REWARD_USE_COMPLETION_SENT -> ID: " + reward.rewardId +
						", IsSponsoredReward: " + partialReward);

		Map<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put(EventParam.campaignId.toString(), String.valueOf(reward.rewardId));
		// partialReward tags the event PARTIAL and SPONSORED; otherwise it is NON_SPONSORED with
		// no status.
		if(partialReward) {
			eventParams.put(EventParam.rewardStatus.toString(), "PARTIAL");
		}

		String eventCmpnType = partialReward ? OfferType.SPONSORED.toString() : OfferType.NON_SPONSORED.toString();
		eventParams.put(EventParam.rewardType.toString(), eventCmpnType);
		eventTracker.trackEventWithProperties(EventType.REWARD_USE_COMPLETION_SENT, eventParams);

		notificationHelper.endSession();
		//force a catalog refresh
		campaignManager.refreshNow();
		// CpaCompletionTask for reward.packageName runs on mainHandler, the looper of the
		// constructing thread.
		postRewardCompletion(reward.packageName);
	}

	// posts the reward completion task for the package on the main handler
	private void postRewardCompletion(final String packageName) {
		Runnable completionTask = new CpaCompletionTask(this, packageName);
		mainHandler.post(completionTask);
	}

	// posts the offer completion task on the main handler
	private void postOfferCompletion(final Content offer) {
		final Runnable rewardTask = new CompletionToastTask(this, offer);
		mainHandler.post(rewardTask);
	}

	/**
	 * Ends the current app session notification.
	 */
	public void dismissNotification() {
		notificationHelper.endSession();
	}

	/**
	 * Marks a reward as pending so the vpn request state is updated on the next tick.
	 */
	public void setRewardPending(boolean isRewardPending) {
		// Read by updateForegroundApp on the next tick; resumeVpnForApp clears it.
		this.rewardPending = isRewardPending;
	}

}
