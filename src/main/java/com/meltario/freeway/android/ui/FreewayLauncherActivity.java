/*
 * Routes the app's first screen: onCreate builds the launcher fragment, decides whether this
 * launch should proceed, and runs the one-time launch steps (tracking, logout and upgrade
 * dialogs). Each onResume then calls startAppLoading, which checks the network state for the
 * Roamfree brand, may start a 3-second splash timer or an MPCC active-pack request, and finally
 * opens authentication or calls handleStartup. The flags isSplashTimerStarted,
 * isMpccActivationStarted, isNoSmartOperatorOkButtonClicked and isMpccActivated carry progress
 * across repeated resumes, activity results and the MPCC listener callback. onResult re-enters
 * startAppLoading when the pack list succeeds, and onDestroy cancels the timer and unregisters the
 * listener.
 */
package com.meltario.freeway.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.AppseeManager;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.EnvironmentMode;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.MpccActivationHandler;
import com.meltario.freeway.android.MpccActivationHandler.MpccError;
import com.meltario.freeway.android.MpccActivationHandler.MpccActivationListener;
import com.meltario.freeway.android.MpccActivationHandler.MpccRequestType;
import com.meltario.freeway.android.MpccActivationHandler.MpccResponse;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.MetricsTracker.EventParam;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.events.MetricsTracker.OnboardingStep;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.ui.fragments.LauncherFragment;
import com.meltario.freeway.android.ui.fragments.LauncherRoamfreeFragment;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;
import com.meltario.vpn.control.VpnFacade;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This activity acts as the starting point for the app. Initiates the basic
 * loading of the app.
 */
public class FreewayLauncherActivity extends BaseLauncherActivity implements MpccActivationListener {
	static final String TAG = LogTags.formatMessage(LogModule.COMMON_UI, "FreewayLauncherActivity");

	/**
	 * Set only when NoSmartOperatorActivity returns RESULT_OK; afterwards an unsupported operator
	 * no longer counts as an error and lets loading continue.
	 */
	private boolean isNoSmartOperatorOkButtonClicked;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult: 20 for
	 * NoSmartOperatorActivity, 1000 for the roaming-pack message screen.
	 */
	private final int noSmartOperatorRequestCode = 20;
	private final int roamingPackRequestCode = 1000;
	/**
	 * Guards initialize so the splash timer is started at most once per activity instance, even
	 * though onResume runs startAppLoading on every resume.
	 */
	boolean isSplashTimerStarted;
	/**
	 * True while an active-pack request is outstanding. onResult clears it only after its nested
	 * startAppLoading call, so that call sees it set and does not send a second request.
	 */
	private boolean isMpccActivationStarted;
	AtomicBoolean mIsSplashTimerInvoked = new AtomicBoolean(false);
	/**
	 * Set by a successful pack list or a RESULT_OK from the roaming-pack screen; startAppLoading
	 * reads it to allow startup on mobile data.
	 */
	AtomicBoolean isMpccActivated = new AtomicBoolean(false);

	private LinearLayout backgroundLayout;
	private BranchManager branchManager;

	/**
	 * Enum RoamFreeScreen Types
	 */
	public enum RoamFreeScreen {
		WELCOME, NOT_SUPPORTED_OPERATOR, ENABLE_ROAMNIG_DATA, NO_INTERNET_SCREEN, AEROPLANE_MODE
	}

	private boolean isDialogShown;
	private FrameLayout fragmentContainer;
	private AlertDialog alertDialog = null;

	private ScheduledFuture<?> splashTimerFuture;
	private ScheduledExecutorService scheduler;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String action = getIntent().getAction();
		String data = getIntent().getDataString();
		// The locale override from preferences is applied only outside production environments.
		if (EnvironmentMode.isNotProduction()) {
			AppUtils.setAppLocale(settings2.getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true), AppUtils.getDefaultLocale(settings2), this);
		}

		if (AppUtils.isAppsFlyerEnabled()) {
			com.appsflyer.f.c().a(this);
		}

		String accessToken = settings2.getString(PreferenceKey.APP_AUTH_TOKEN,true);
		String msisdn = settings2.getString(PreferenceKey.PHONE_NUMBER,true);
		// The log level is tied to the phone number only when the user is logged in (token and
		// number both non-empty) and the build is not a development build.
		if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(msisdn) && !getResources().getBoolean(R.bool.is_development)) {
			AppUtils.applyLogLevel(settings2, msisdn);
		}

		AppUtils.logVersionInfo(this);

		View parentView = getLayoutInflater().inflate(R.layout.fragment_launcher, null);
		fragmentContainer = (FrameLayout)parentView.findViewById(R.id.launcher_fragment);
		Fragment fragment = new LauncherFragment();
		
		if(Brand.isRoamfree()) {
			fragment = new LauncherRoamfreeFragment();
		}
		// commitAllowingStateLoss does not throw if the activity state was already saved, at the
		// cost of losing the transaction on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.launcher_fragment, fragment).commitAllowingStateLoss();
		backgroundLayout = (LinearLayout)parentView.findViewById(R.id.back_ground);
		setContentView(parentView);

		if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(msisdn)) {
			String userId = settings2.getString(PreferenceKey.APP_USER_ID,true);
			AppseeManager.getInstance().setUserId(AppUtils.isTestPhoneNumber(msisdn), userId);
		}

		boolean isOfferLink = false;
		if (Intent.ACTION_VIEW.equals(action) && !TextUtils.isEmpty(data) && data.contains("freeway://offer")) {
			isOfferLink = true;
		}

		// Launch proceeds for the task root, a notification launch (extra "from" matching
		// NOTIFICATION, case-insensitive) or an offer link; any other instance finishes at once,
		// so appLaunch and branchManager are skipped.
		if (isTaskRoot() || OfferCategory.NOTIFICATION.toString().equalsIgnoreCase(getIntent().getStringExtra("from")) || isOfferLink) {
			branchManager = Injector.get(BranchManager.class);
			appLaunch();
		} else {
			finish();
		}
	}

	/**
	 * Cancels the pending splash task with interruption and drops the executor, so a later
	 * startSplashTimer or onDestroy leaves no LauncherInitTask to fire.
	 */
	private void cancelSplashTimer() {
		if (splashTimerFuture != null) {
			splashTimerFuture.cancel(true);
			splashTimerFuture = null;
		}
		if (scheduler != null && (!scheduler.isTerminated() || !scheduler.isShutdown())) {
			scheduler.shutdownNow();
			scheduler = null;
		}

	}

	private void startSplashTimer() {
		cancelSplashTimer();
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// LauncherInitTask gets this activity and runs once, 3 seconds after scheduling.
		splashTimerFuture = scheduler.schedule(new LauncherInitTask(this), 3, TimeUnit.SECONDS);
		// shutdown right after schedule still lets the already queued delayed task run by default;
		// the executor's thread then ends on its own after that single run.
		scheduler.shutdown();
	}

	/**
	 * With delay true, LauncherNavigationTask is posted on messageHandler to run 3000 ms later;
	 * with false, the message screen opens now and this activity finishes.
	 */
	private void openErrorScreen(String errorType, boolean delay) {
		if (delay) {
			messageHandler.postDelayed(new LauncherNavigationTask(this, errorType), 3000);
		} else {
			startRoamfreeMessage(errorType);
		}

	}

	/**
	 * Hands the error type to RoamfreeMessageActivity as the "errorType" extra and closes the
	 * launcher, so the user cannot go back to it.
	 */
	void startRoamfreeMessage(String errorType) {
		Intent intent = new Intent(this, RoamfreeMessageActivity.class);
		intent.putExtra("errorType", errorType);
		startActivity(intent);
		finish();
	}

	/**
	 * Action to be taken upon basic startup
	 */
	private void appLaunch() {
		// Called once from onCreate, only on the branch that does not finish; its dialogs mark
		// isDialogShown.
		FileLogger.logInfo(TAG, "appLaunch");
		// Obtaining the app version
		final String appVersion = AppUtils.getVersionName(BaseFreewayApplicationLib.getInstance());

		// check if advertiser id is fetched
		trackAppStart();
		// Check for onboarded user's logout
		showSilentLogoutError();
		// Runs after the silent-logout check, so both dialogs can be requested on the same launch.
		handleMissingAuthToken();

		trackVersionChange(appVersion);
		// The version change is recorded before the force-upgrade check, and the two read
		// different preference keys (OLD_APP_VERSION and APP_VERSION).
		checkForceUpgrade(appVersion);
	}

	/**
	 * Returns true when an error screen was shown (or scheduled, if delay is true), which tells
	 * the caller to stop loading. Non-Roamfree brands and the WELCOME state return false. An
	 * unsupported operator is an error only until the user has accepted NoSmartOperatorActivity.
	 */
	boolean handleRoamFreeErrors(boolean delay) {
		boolean isErrorHappened = true;
		if (Brand.isRoamfree()) {
			RoamFreeScreen screenType = getRoamFreeScreenType();
			FileLogger.logInfo(TAG, "handleRoamFreeErrors=> roamfreescreentype: " + screenType);
			if (screenType.equals(RoamFreeScreen.AEROPLANE_MODE)) {
				showRoamFreeScreen(RoamFreeScreen.AEROPLANE_MODE, delay);
			} else if (screenType.equals(RoamFreeScreen.NOT_SUPPORTED_OPERATOR)) {
				if (!isNoSmartOperatorOkButtonClicked)
					showRoamFreeScreen(RoamFreeScreen.NOT_SUPPORTED_OPERATOR, delay);
				else
					isErrorHappened = false;
			} else if (screenType.equals(RoamFreeScreen.NO_INTERNET_SCREEN)) {
				showRoamFreeScreen(RoamFreeScreen.NO_INTERNET_SCREEN, delay);
			} else if (screenType.equals(RoamFreeScreen.ENABLE_ROAMNIG_DATA)) {
				showRoamFreeScreen(RoamFreeScreen.ENABLE_ROAMNIG_DATA, delay);
			} else if (screenType.equals(RoamFreeScreen.WELCOME)) {
				isErrorHappened = false;
			} else {
				showRoamFreeScreen(RoamFreeScreen.NO_INTERNET_SCREEN, delay);
			}
		} else {
			isErrorHappened = false;
		}
		FileLogger.logInfo(TAG, "handleRoamFreeErrors=> is Roam Free Errors Handled" + isErrorHappened);
		return isErrorHappened;
	}

	/**
	 * Runs on each onResume and after a successful MPCC pack list. Order matters: errors first,
	 * then initialize, and startup only when initialize did not start async work. Example: on
	 * Wi-Fi that is connected, initialize returns false and shouldInitApp is true. On mobile data
	 * the first pass starts the MPCC request and stops; onResult then sets isMpccActivated and
	 * calls back here, initialize returns false because the request is still flagged, and
	 * shouldInitApp becomes true.
	 */
	final void startAppLoading() {
		boolean isErrorHappened = handleRoamFreeErrors(true);
		FileLogger.logInfo(TAG, "startAppLoading=> handleRoamFreeErrors : " + isErrorHappened);
		if (!isErrorHappened) {
			boolean isInitializationStarted = initialize();
			FileLogger.logInfo(TAG, "startAppLoading=> initialize : " + isInitializationStarted);
			if (!isInitializationStarted) {
				boolean shouldInitApp = true;
				if (Brand.isRoamfree()) {
					RoamFreeScreen screenType = getRoamFreeScreenType();
					FileLogger.logInfo(TAG, "startAppLoading=> ROAMFREE SCREEN TYPE : " + screenType);
					if (screenType.equals(RoamFreeScreen.NOT_SUPPORTED_OPERATOR)) {
						FileLogger.logInfo(TAG, "startAppLoading=> isSplashTimerInvoked : " + mIsSplashTimerInvoked.get() + " , isNoSmartOperatorOkButtonClicked : " + isNoSmartOperatorOkButtonClicked);
						// If the splash timer has fired and the user has not yet accepted the
						// unsupported-operator screen, that screen is opened directly. Otherwise
						// startup depends only on that acceptance.
						if (mIsSplashTimerInvoked.get() && !isNoSmartOperatorOkButtonClicked) {
							showRoamFreeScreen(RoamFreeScreen.NOT_SUPPORTED_OPERATOR, false);
							shouldInitApp = false;
						} else
							shouldInitApp = isNoSmartOperatorOkButtonClicked;
					} else {
						// Connected Wi-Fi allows startup outright; on any other connection startup
						// needs isMpccActivated.
						shouldInitApp = AppUtils.isWifiConnected() && networkStatus.getState() == ConnectivityUtil.ConnectionState.CONNECTED ? true : isMpccActivated.get();
					}
				}
				FileLogger.logInfo(TAG, "startAppLoading=> should Init App : " + shouldInitApp);
				if (shouldInitApp) {
					FileLogger.logInfo(TAG, "APP_AUTH_TOKEN is Empty : " + TextUtils.isEmpty(settings2.getString(PreferenceKey.APP_AUTH_TOKEN,true)));
					// With no auth token the user is sent to the Roamfree authentication action;
					// FLAG_ACTIVITY_FORWARD_RESULT passes any pending result on to that activity,
					// and this activity finishes.
					if (TextUtils.isEmpty(settings2.getString(PreferenceKey.APP_AUTH_TOKEN,true))) {
						Intent intent = new Intent();
						intent.setAction("com.meltario.sponsered.open.authenticate.roamfree");
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						startActivity(intent);
						finish();
					} else {
						// checkEligibility is set to "false" in the VPN preferences before
						// handleStartup runs.
						reportEligibility(false);
						handleStartup();
					}
				}
			}
		}
	}

	/**
	 * Returns true only when it started async work (the splash timer or the MPCC active-pack
	 * request), telling startAppLoading to wait. The flags make each kind of work start at most
	 * once, so later resumes return false and loading can continue. Non-Roamfree brands always get
	 * false.
	 */
	final boolean initialize() {
		boolean isInitStarted = false;
		if (Brand.isRoamfree()) {
			RoamFreeScreen screenType = getRoamFreeScreenType();
			FileLogger.logInfo(TAG, "initialize=> ROAMFREE SCREEN TYPE: " + screenType);
			if (screenType.equals(RoamFreeScreen.NOT_SUPPORTED_OPERATOR)) {
				FileLogger.logInfo(TAG, "initialize=> isSplashTimerStarted: " + isSplashTimerStarted + " , isNoSmartOperatorOkButtonClicked: " + isNoSmartOperatorOkButtonClicked);
				if (!isSplashTimerStarted && !isNoSmartOperatorOkButtonClicked) {
					isSplashTimerStarted = true;
					FileLogger.logInfo(TAG, "initialize=> set Splash Timer");
					startSplashTimer();
					isInitStarted = true;
				}
			} else {
				// Connected Wi-Fi needs no MPCC check, so nothing is started.
				if (AppUtils.isWifiConnected() && networkStatus.getState() == ConnectivityUtil.ConnectionState.CONNECTED) {
					return false;
				}
				FileLogger.logInfo(TAG, "initialize=> Is Mpcc Activation Started : " + isMpccActivationStarted);
				if (!isMpccActivationStarted) {
					isMpccActivationStarted = true;
					// The listener is registered before the request, so a fast response still
					// reaches onResult; onResult and onDestroy unregister it.
					MpccActivationHandler.getInstance().registerListener(this);
					MpccActivationHandler.getInstance().getActiveList();
					isInitStarted = true;
				}
			}
		}
		return isInitStarted;
	}

	private void handleMissingAuthToken() {
		// Shows the root-device warning only when the startup check is enabled, this is not a
		// resumed launch (extra "isResume"), and no auth token is stored.
		if (AppUtils.isStartupCheckEnabled() && !getIntent().getBooleanExtra("isResume", false)
				&& TextUtils.isEmpty(settings2.getString(PreferenceKey.APP_AUTH_TOKEN,true))) {
			isDialogShown = true;
			showRootDeviceWarning();
		}
	}

	/**
	 * The upgrade dialog shows only while the force-upgrade flag is set and the stored APP_VERSION
	 * equals the running version. If the version differs or is empty, the flag is cleared and the
	 * top-up denomination refresh time is reset to 0, so those values are fetched again.
	 */
	private void checkForceUpgrade(final String appVersion) {
		String previousVersion = settings2.getString(PreferenceKey.APP_VERSION, true);
		boolean appUpgraded = false;
		if (settings2.getBoolean(PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE, true)) {
			if (!TextUtils.isEmpty(previousVersion) && previousVersion.equalsIgnoreCase(appVersion)) {
				appUpgraded = true;
			} else {
				settings2.putLong(PreferenceKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, 0L,true);
				settings2.putBoolean(PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE, false,true);
			}
		}
		if (appUpgraded) {
			isDialogShown = true;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.force_upgrade_dialog);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Neither back nor an outside touch can close it; only the upgrade or exit buttons
			// can.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			TextView dialogHeader = (TextView) dialog.findViewById(R.id.force_upgrade_title);
			TextView dialogMessage = (TextView) dialog.findViewById(R.id.force_upgrade_message);
			Button btnUpgrade = (Button) dialog.findViewById(R.id.upgrade_button);
			Button btnExit = (Button) dialog.findViewById(R.id.exit_button);

			dialogHeader.setTypeface(Fonts.fontLight);
			dialogMessage.setTypeface(Fonts.fontLight);
			btnUpgrade.setTypeface(Fonts.fontMedium);
			btnExit.setTypeface(Fonts.fontMedium);

			btnUpgrade.setOnClickListener(new ExitAndLogoutClickListener(FreewayLauncherActivity.this));
			btnExit.setOnClickListener(new FinishOnClickListener(FreewayLauncherActivity.this));
			dialog.show();
		}
	}

	private void trackAppStart() {
		// Launches marked with the "isResume" extra skip all start tracking.
		if (getIntent().getBooleanExtra("isResume", false)) {
			// Resumed launch, nothing to track
		} else {
			String advertiserId = AppUtils.getAdvertiserId();
			// Without an advertiser ID the work moves to BackgroundInitThread; otherwise the
			// launch event is sent here.
			if (TextUtils.isEmpty(advertiserId)) {
				fetchAdvertiserId();
			} else {
				// report that launch initiated
				trackFreewayLaunch();
			}

			String authToken = settings2.getString(PreferenceKey.APP_AUTH_TOKEN,true);
			// The pre-register screen event is sent only when no auth token value exists at all.
			if (authToken == null) {
				trackPreregisterScreen();
			}
		}
	}

	private void showSilentLogoutError() {
		// A stored code of -1 means no pending silent logout. Code 1 selects the sandbox-key
		// message and any other code the access-token message; the same code is sent to
		// ErrorReporter.
		if (settings2.getInt(PreferenceKey.SILENT_LOGOUT_ERROR_CODE,true) != -1) {
			isDialogShown = true;
			int errorMsgId = 0;
			String errorMsg;
			if (settings2.getInt(PreferenceKey.SILENT_LOGOUT_ERROR_CODE,true) == 1) {
				errorMsgId = R.string.dialog_invalid_sandbox_key_message;
			} else {
				errorMsgId = R.string.dialog_invalid_access_token_message;
			}
			errorMsg = getResources().getString(errorMsgId);
			dialogManager.showTwoButtonDialog(getString(R.string.dialog_heading_error), errorMsg, getResources().getString(R.string.dialog_button_text_ok),
					new LogoutErrorClickListener(FreewayLauncherActivity.this), null, null, 505);
			// The error code is read again from preferences here, so the report matches the value
			// that chose the message.
			ErrorReporter.getInstance().reportError(errorMsgId, R.string.error_cause_silent_logout, settings2.getInt(PreferenceKey.SILENT_LOGOUT_ERROR_CODE,true));
		}
	}

	private void trackVersionChange(final String appVersion) {
		String previousVersion = settings2.getString(PreferenceKey.OLD_APP_VERSION, true);
		// Tracks only when the stored version is empty or differs, ignoring case, and stores the
		// new one first. Example: stored "2.1" and running "2.2" gives oldVersion "2.1" and
		// newVersion "2.2". On a first run both are "2.2".
		if (TextUtils.isEmpty(previousVersion) || !previousVersion.equalsIgnoreCase(appVersion)) {
			settings2.putString(PreferenceKey.OLD_APP_VERSION, appVersion, true);
			MetricsTracker tracker = Injector.get(MetricsTracker.class);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(EventParam.oldVersion.toString(), TextUtils.isEmpty(previousVersion) ? appVersion : previousVersion);
			params.put(EventParam.newVersion.toString(), String.valueOf(appVersion));
			tracker.trackEventInternal(EventType.APP_VERSION, params, TrackingOptions.Provider.All);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Calling finish() inside onCreate skips onStart, so this runs only when onCreate took the
		// routing branch that assigns branchManager.
		branchManager.initSessionFromIntent(this);
	}

	/**
	 * Missing advertiser ID and device ID are both sent as empty strings; the event goes only to
	 * the Freeway provider.
	 */
	final void trackFreewayLaunch() {
		MetricsTracker tracker = Injector.get(MetricsTracker.class);
		Map<String, Object> params = new HashMap<String, Object>();
		// report that launch initiated
		params.put(EventParam.advertiserId.toString(), AppUtils.getAdvertiserId() != null ? AppUtils.getAdvertiserId() : "");
		// Set the device IMEI value to the report.
		String deviceIMEI = AppUtils.getDeviceId(launcherContext);
		params.put(EventParam.imei.toString(), TextUtils.isEmpty(deviceIMEI) ? "" : deviceIMEI);
		tracker.trackEventInternal(EventType.FREEWAY_LAUNCH, params, TrackingOptions.Provider.Freeway);
	}

	/**
	 * Fetch the advertiser id on a background thread.
	 */
	private void fetchAdvertiserId() {
		new BackgroundInitThread(FreewayLauncherActivity.this).start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Every resume reruns the loading checks, so returning from the error, operator or
		// roaming-pack screens continues the flow with the updated flags.
		startAppLoading();
	}

	private void trackPreregisterScreen() {
		String operatorName = Fonts.getNetworkOperatorName(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(EventParam.screenName.toString(), OnboardingStep.WELCOME.toString());
		String simMccMnc[] = Fonts.getSimMccMnc(this);
		// MCC and MNC are taken from positions 0 and 1 of the array returned by
		// Fonts.getSimMccMnc.
		if (simMccMnc != null && simMccMnc.length > 0) {
			// Set the MCC value to the report.
			params.put(EventParam.mcc.toString(), simMccMnc[0]);

			// Set the MNC value to the report.
			params.put(EventParam.mnc.toString(), simMccMnc[1]);
		}
		// Set the operator name value to the report if it is available.
		if (!TextUtils.isEmpty(operatorName)) {
			params.put(EventParam.operatorName.toString(), operatorName);
		}
		MetricsTracker tracker = Injector.get(MetricsTracker.class);
		// Unlike the other events here, this one goes through trackEventWithProperties with no
		// provider option.
		tracker.trackEventWithProperties(EventType.PREREGISTER_SCREEN, params);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// Stops a pending splash task from running against a destroyed activity.
		cancelSplashTimer();
		// Unregisters only if a request was started; onResult may already have unregistered it.
		if (isMpccActivationStarted) {
			MpccActivationHandler.getInstance().unregisterListener(this);
		}
	}

	public void showRootDeviceWarning() {
		AppUtils.showRootDeviceWarning(dialogManager);
	}

	@Override
	public boolean handleMessage(Message message) {
		boolean consume = true;
		// Read once, so the dialog choice and the service start below use the same snapshot.
		boolean isRoamFreeTimerServiceRunning = FreewayUtils.isTimerServiceRunning(this);
		switch (message.what) {
			// For message 1008 with no connectivity and no running timer service, the retry/exit
			// dialog is shown and true is returned without starting the service or calling super.
			// Every other case starts the service if needed and defers to the base handler.
			case 1008: {
				if (!ConnectivityUtil.isConnected() && !isRoamFreeTimerServiceRunning) {
					dialogManager.showTwoButtonDialog(getResources().getString(R.string.dialog_no_internet_connection_heading), getResources().getString(
							R.string.dialog_no_internet_connection_message), getResources().getString(R.string.retry), new RetryClickListener(FreewayLauncherActivity.this),
							getResources().getString(R.string.exit_app), new CloseOnClickListener(FreewayLauncherActivity.this),
							503);
					consume = false;
				} else {
					dialogManager.showProgressDialog(getResources().getString(R.string.dialog_laucher_activity_loading_header), getResources().getString(
							R.string.dialog_laucher_activity_loading_message), 502);
				}
				break;
			}
		}

		if (consume) {
			if (!isRoamFreeTimerServiceRunning) {
				AppUtils.startServiceCompat(this, FreewayManageTimerService.class);
			}
			return super.handleMessage(message);
		}

		return true;
	}

	private void reportEligibility(boolean shouldCall) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("checkEligibility", String.valueOf(shouldCall));
		VpnFacade.setPreferenceValues(params);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onActivityResult(int,
	 * int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the operator screen sets the flag; the next onResume then lets
		// loading go on past that screen.
		if (requestCode == noSmartOperatorRequestCode && resultCode == RESULT_OK) {
			isNoSmartOperatorOkButtonClicked = true;
		} else if (requestCode == roamingPackRequestCode) {
			if (resultCode == RESULT_OK) {
				isMpccActivated.set(true);
			} else {
				// Leaving the roaming-pack screen without RESULT_OK closes the launcher.
				finish();
			}
		}
	}

	@Override
	public void onResult(final MpccResponse response) {
		FileLogger.logInfo(TAG, "onMpccActivationResponse=> Mpcc Response: " + response + ", mIsSplashTimerInvoked: " + mIsSplashTimerInvoked.get());
		FileLogger.logInfo(TAG, "onMpccActivationResponse=> Mpcc Active: " + MpccActivationHandler.getInstance().isMpccActivated());
		FileLogger.logInfo(TAG, "onMpccActivationResponse=> MpccRequestType: " + response.getRequest().getRequestType());
		if (response.getRequest().getRequestType() == MpccRequestType.GET_ACTIVE_PACK_LIST) {
			FileLogger.logInfo(TAG, "onMpccActivationResponse=> MPCCError: " + response.getMpccError());
			if (response.getMpccError() == MpccError.success) {
				isMpccActivated.set(true);
				startAppLoading();
				// Cleared after startAppLoading so that the nested initialize call does not send a
				// second request.
				isMpccActivationStarted = false;
				trackMpccResult(response, true);
			} else if (response.getMpccError() == MpccError.noAvailablePack) {
				startRoamfreeMessage("open.unsupported.mpcc.activation");
				isMpccActivationStarted = false;
				trackMpccResult(response, false);
			} else if (response.getMpccError() == MpccError.userActionNeeded) {
				startRoamfreeMessage("open.activate.mpcc.activation");
				isMpccActivationStarted = false;
				trackMpccResult(response, false);
			} else {
				boolean isErrorHappened = handleRoamFreeErrors(false);
				if (!isErrorHappened) {
					trackMpccResult(response, false);
					Intent intent = new Intent(this, RoamfreeMessageActivity.class);
					intent.putExtra("errorType", "activate.roaming.pack");
					startActivityForResult(intent, roamingPackRequestCode);
				} else {
					trackMpccResult(response, false);
				}
			}
			MpccActivationHandler.getInstance().unregisterListener(this);
		}
	}

	/**
	 * Checks run in priority order, and the first match wins: Wi-Fi gives WELCOME; a non-smart
	 * network gives NOT_SUPPORTED_OPERATOR; then airplane mode, roaming data off, and no mobile
	 * data. A device that passes every check also gets WELCOME. Example: roaming data off while in
	 * airplane mode yields AEROPLANE_MODE.
	 */
	private RoamFreeScreen getRoamFreeScreenType() {
		RoamFreeScreen type = RoamFreeScreen.WELCOME;
		if (AppUtils.isWifiConnected()) {
			type = RoamFreeScreen.WELCOME;
		} else if (!AppUtils.isSmartNetwork()) {
			type = RoamFreeScreen.NOT_SUPPORTED_OPERATOR;
		} else if ((AppUtils.isAirplaneModeOn(getApplicationContext())) && !AppUtils.isWifiConnected()) {
			type = RoamFreeScreen.AEROPLANE_MODE;
		} else if (!AppUtils.isDataRoamingEnabled(getApplicationContext())) {
			type = RoamFreeScreen.ENABLE_ROAMNIG_DATA;
		} else if (!AppUtils.isMobileDataConnected()) {
			type = RoamFreeScreen.NO_INTERNET_SCREEN;
		}
		return type;
	}

	/**
	 * msisdnReady is passed on as the delay flag of openErrorScreen: true waits 3000 ms on
	 * messageHandler before opening the message screen. NOT_SUPPORTED_OPERATOR ignores it, and WELCOME
	 * does nothing.
	 */
	public void showRoamFreeScreen(RoamFreeScreen screenType, boolean msisdnReady) {
		switch (screenType) {
			case NOT_SUPPORTED_OPERATOR:
				Intent intent = new Intent(FreewayLauncherActivity.this, NoSmartOperatorActivity.class);
				// The result comes back to onActivityResult under noSmartOperatorRequestCode and
				// this activity stays open, unlike the other cases, which finish through
				// startRoamfreeMessage.
				FreewayLauncherActivity.this.startActivityForResult(intent, noSmartOperatorRequestCode);
				break;
			case ENABLE_ROAMNIG_DATA:
				openErrorScreen("open.no.internet.roaming", msisdnReady);
				break;
			case NO_INTERNET_SCREEN:
				openErrorScreen("open.no.internet.no.network", msisdnReady);
				break;
			case AEROPLANE_MODE:
				openErrorScreen("open.no.internet.airplane.mode.on", msisdnReady);
				break;
		}
	}

	/**
	 * On success only the response type is sent. Failures add the HTTP code, MPCC error and
	 * request data, plus the exception message when there is one. A null response still sends the
	 * event with no parameters.
	 */
	private void trackMpccResult(MpccResponse response, boolean success) {
		Map<String, Object> params = new HashMap<String, Object>();
		if (response != null) {
			if (success) {

				params.put(EventParam.status.toString(), String.valueOf(response.getResponseType()));
			} else {
				params.put(EventParam.status.toString(), String.valueOf(response.getResponseType()));
				if (response.getException() != null) {
					params.put(EventParam.reason.toString(), String.valueOf(response.getException().getMessage()));
				}
				params.put(EventParam.httpStatus.toString(), String.valueOf(response.getHttpCode()));
				params.put(EventParam.mpccError.toString(), String.valueOf(response.getMpccError()));
				params.put(EventParam.url.toString(), String.valueOf(response.getRequest().getData()));
			}
		}
		MetricsTracker tracker = Injector.get(MetricsTracker.class);
		tracker.trackEventInternal(EventType.MPCC, params, TrackingOptions.Provider.CleverTap);
	}
}
