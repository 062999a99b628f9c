/*
 * Abstract application base that sets up shared services at start and owns logout, session
 * clearing and stopping of background timers. onCreate publishes the singleton, binds CoreModules,
 * then reads the catalog manager, installs a crash handler and creates notification channels.
 * forceLogout chooses between going straight to sign-in, a silent logout that stores an error
 * code, and an error dialog on the UI thread. Each path runs beforeLogout, which clears stored
 * session data. The static currentActivity and sendFinishBroadcast fields are shared with the
 * logout dialog classes and AppseeManager.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.CrashReportHandler;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.vpn.control.VpnFacade;

public abstract class BaseFreewayApplicationLib extends ContextApplication {

    protected CatalogManager catalogManager;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Written by isActivityManagerRestricted; false until that check has run.
     */
    public static boolean activityManagerRestricted;

    private final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "BaseFreewayApplicationLib");

    public static BaseFreewayApplicationLib getInstance() {
        return instance;
    }

    /**
     * Assigned at the start of onCreate, so getInstance returns null before the application is
     * created.
     */
    private static BaseFreewayApplicationLib instance;

    public BaseFreewayApplicationLib() {
        // Built in the constructor but registered only in onCreate.
        this.lifecycleCallbacks = new ActivityLifecycleListener(this);
    }

    @Override
    public void onCreate() {

        // Set before super.onCreate, so code run from the base class's onCreate already sees this
        // instance.
        instance = this;

        super.onCreate();
        this.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);

        // Inject modules.  This component contains recipes to
        // instantiate services and helpers int the background.  These are also
        // used as helpers in other foreground components like activities.
        Injector.bind(new CoreModules(this));

        // Must come after the bind above, because CoreModules creates the CatalogManager read
        // here.
        this.catalogManager = Injector.get(CatalogManager.class);

        // Skips wrapping when the default handler is already a CrashReportHandler, so handlers do
        // not nest. The previous handler is given to the new one.
        Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(existingHandler instanceof CrashReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this, existingHandler));
        }

        createNotificationChannels();

        if (Brand.isRoamfree()) {
            MpccActivationHandler.init();
        }
    }

    private void createNotificationChannels() {

        // The default channel is named after the app label; the heads-up channel uses high
        // importance.
        String appName = AppUtils.getAppLabel(this);
        AppUtils.createNotificationChannel(AppSettings.notificationPrefix, appName, NotificationManager.IMPORTANCE_DEFAULT);
        AppUtils.createNotificationChannel(AppSettings.headsUpNotificationPrefix, "Notifications", NotificationManager.IMPORTANCE_HIGH);
    }

    protected boolean isActivityManagerRestricted() {

        // A SecurityException from getRunningAppProcesses counts as restricted. The result is also
        // stored in the static field.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        try {
            activityManager.getRunningAppProcesses();    // Check is app is restricted or not.
        } catch (SecurityException e) {
            activityManagerRestricted = true;            // Permission denied to apps so will be set to True.
            return true;
        }
        activityManagerRestricted = false;               // Permission granted to apps so will be set to False.
        return false;
    }

    public static boolean sendFinishBroadcast = true;
    public static BaseActivity currentActivity;
    protected boolean appActive;

    /**
     * Static and unsynchronised: the last caller wins. Readers in these files mostly check for
     * null before use.
     */
    public static void setCurrentActivity(BaseActivity currentActivity) {
        BaseFreewayApplicationLib.currentActivity = currentActivity;
    }

    /**
     * Stop timers.
     */
    public void stopTimers() {

        // The catalog manager comes from the field set in onCreate. Each other service is looked
        // up in the injector and stopped only if present.
        FileLogger.logInfo(TAG, "Timers Stopped");

        if (catalogManager != null) {
            catalogManager.cancelRefresh();

            FileLogger.logInfo(TAG, "Catalog refresh timer stopped");
        }

        RewardStatusManager rewardStatusManager = Injector.get(RewardStatusManager.class);
        TopUpStatusManager topUpStatusManager = Injector.get(TopUpStatusManager.class);
        CountrySupportChecker countrySupportChecker = Injector.get(CountrySupportChecker.class);
        EarnedBytesUploader earnedBytesUploader = Injector.get(EarnedBytesUploader.class);
        if (rewardStatusManager != null) {
            rewardStatusManager.stopTimer();
        }
        if (topUpStatusManager != null) {
            topUpStatusManager.stopPolling();
        }
        if (countrySupportChecker != null) {
            countrySupportChecker.stopPolling();
        }
        if (earnedBytesUploader != null) {
            earnedBytesUploader.stopTimer();
        }

        if (EnvironmentMode.isNotProduction()) {
        }
    }

    /**
     * Logout without showing a dialog and store the error code.
     */
    public void logoutOnError(Context context, int errorCode) {
        // Clears the session first, then stores the code, so a later forceLogout reads it back as
        // its default.
        beforeLogout(context);

        PreferenceStore preferenceStore = Injector.get(PreferenceStore.class);
        preferenceStore.putInt(PreferenceStore.PreferenceKey.SILENT_LOGOUT_ERROR_CODE, errorCode, true);
    }

    /**
     * Open appropriate signup activity
     */
    public void openSignInActivity(Context context) {

        beforeLogout(context);
        // The intent names an action but no component. CLEAR_TOP removes activities above the
        // target if it is already in the task.
        Intent intent = new Intent();
        intent.putExtra("com.meltario.freeway.android.extra.sign.in.request", true);
        intent.setAction("com.meltario.sponsered.open.authenticate.roamfree");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Example: forceLogout(false, 1) from a foreground activity that has a dialog manager shows
     * the invalid-sandbox-key message. forceLogout(false) uses the stored silent-logout code
     * instead, and any code other than 1 selects the invalid-token message.
     */
    public void forceLogout(boolean logoutWithoutDialog, int... forcedLogoutErrorCode) {
        Context context = getContext();

        PreferenceStore preferenceStore = Injector.get(PreferenceStore.class);
        int errorCode = preferenceStore.getInt(PreferenceStore.PreferenceKey.SILENT_LOGOUT_ERROR_CODE, true);
        // Only the first varargs value is used.
        if (forcedLogoutErrorCode != null && forcedLogoutErrorCode.length > 0) {
            errorCode = forcedLogoutErrorCode[0];
        }

        // With logoutWithoutDialog true, a live activity goes straight to sign-in. Without one,
        // the session is cleared silently and the code stored.
        if (logoutWithoutDialog && currentActivity != null) {
            openSignInActivity(currentActivity);
        } else if (logoutWithoutDialog) {
            logoutOnError(context, errorCode);
        } else {

            // The dialog path needs a current activity with a dialog manager and the app in the
            // foreground; failing any of these falls back to the silent logout.
            if (currentActivity != null && currentActivity.dialogManager != null && AppUtils.isAppInForeground(context, context.getPackageName())) {

                // Turned off so that beforeLogout clears data without sending the finish broadcast
                // while the dialog is shown. The dialog's handlers turn it back on.
                sendFinishBroadcast = false;
                beforeLogout(context);

                int headingStringId = errorCode == 1 ?
                        R.string.dialog_invalid_sandbox_key_message :
                        R.string.dialog_invalid_access_token_message;

                int errorCause = errorCode == 1 ? R.string.error_cause_logging_out_invalid_sandbox_key : R.string.error_cause_logging_out_invalid_token;
                final String alertMessage = context.getResources().getString(headingStringId);
                // The dialog is posted to the activity's UI thread, while the error report is sent
                // right away on the calling thread.
                currentActivity.runOnUiThread(new LogoutErrorRunnable(this, context, alertMessage));

                ErrorReporter.getInstance().reportError(headingStringId, errorCause);
            } else {
                logoutOnError(context, errorCode);
            }
        }
    }

    /**
     * Open launcher activity.
     */
    public void openLauncherActivity(Context context) {

        // Session data is cleared before the forced-upgrade flag is stored and the launcher
        // started.
        beforeLogout(context);
        Intent intent = new Intent();
        intent.setAction("com.meltario.sponsered.open.launcher.activity_freeway_2.0.roamfree");
        // NEW_TASK allows starting from a non-activity context such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        PreferenceStore preferenceStore = Injector.get(PreferenceStore.class);
        preferenceStore.putBoolean(PreferenceStore.PreferenceKey.IS_FORCE_UPGRADE_AVAILABLE, true, true);

        context.startActivity(intent);
    }

    /**
     * Clear stored session data.
     */
    protected void clearSessionData(Context context) {

        PreferenceStore preferenceStore = Injector.get(PreferenceStore.class);

        // Resets country, phone, token, customer, catalog, top-up and operator keys to null, zero,
        // false or fixed defaults. Operator codes go to -1, location to "current", and the
        // first-home-screen flag back to true.
        preferenceStore.putString(PreferenceStore.PreferenceKey.COUNTRY_CODE, null, true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.PHONE_NUMBER, null, true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.COUNTRY_NAME, null, true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.COUNTRY_ISO, null, true);

        preferenceStore.putString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, null, true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.APP_CUSTOMER_ID, null, true);

        preferenceStore.putString(PreferenceStore.PreferenceKey.LAST_CATALOG_UPDATE_TIME, null, true);

        preferenceStore.putBoolean(PreferenceStore.PreferenceKey.IS_KEEP_ME_LOGIN_CHECKED, false, true);

        preferenceStore.putString(PreferenceStore.PreferenceKey.MELTARIO_REWARD_ID_TO_CONVERSION_URL_JSON, null, true);
        preferenceStore.putLong(PreferenceStore.PreferenceKey.LAST_REFRESHED_TIME_FOR_TOPUP_DENOMINATION, 0L, true);

        // Clear device version
        preferenceStore.putString(PreferenceStore.PreferenceKey.DEVICE_VERSION, null, true);

        // Clear TopUp transaction ID
        preferenceStore.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, 0, true);
        preferenceStore.putInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID_FOR_EVENT, 0, true);
        preferenceStore.putDouble(PreferenceStore.PreferenceKey.PENDING_TOPUP_AMOUNT, 0.0, true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.PENDING_TOPUP_DATA_AMOUNT, null, true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.OPERATOR_ID_FOR_DENOMINATION, null, true);

        // Clear ATT, Verizon operator code
        preferenceStore.putInt(PreferenceStore.PreferenceKey.ATT_OPERATOR_CODE, -1, true);
        preferenceStore.putInt(PreferenceStore.PreferenceKey.VERIZON_OPERATOR_CODE, -1, true);

        preferenceStore.putBoolean(PreferenceStore.PreferenceKey.IS_FIRST_TIME_ON_HOME_SCREEN, true, true);

        // Cleaning subscription, roaming preference.
        preferenceStore.putBoolean(PreferenceStore.PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, false, true);
        preferenceStore.putBoolean(PreferenceStore.PreferenceKey.IS_ROAMING_ENABLED, false, true);
        preferenceStore.putBoolean(PreferenceStore.PreferenceKey.IS_SPONSORED_DATAPASS_REWARD_ACTIVE, false, true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.OPERATOR_TYPE, OperatorType.NOT_SUPPORTED.name(), true);
        preferenceStore.putString(PreferenceStore.PreferenceKey.LOCATION_PREFERENCE, "current", true);

        // Clear stored VPN data
        VpnFacade.clearStoredData(getContext(), true);

        // Runs after preferences and VPN data are cleared. catalogManager must already be set by
        // onCreate here.
        sendSelfFinishBroadcast(context);

        catalogManager.releaseCatalog();

        SponsorRewardCompletionTracker.getInstance().reset();
    }


    public void exitActivity(Activity activity) {
        // Timers are stopped and the finish broadcast is sent, when enabled, before the given
        // activity finishes.
        stopTimers();

        sendSelfFinishBroadcast(activity);

        activity.finish();
    }

    /**
     * Action to be performing before performing logout actions.
     */
    protected void beforeLogout(Context context) {
        // Every logout path goes through here, so an override changes what each path clears.
        clearSessionData(context);
    }

    protected void sendSelfFinishBroadcast(Context context) {
        // Skipped while forceLogout's dialog is up. It goes through LocalBroadcastManager, so only
        // receivers in this process get it.
        if (sendFinishBroadcast) {
            Intent intent = new Intent("com.meltario.freeway.android.action.finish.self_freeway_2.0.roamfree");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Returns the protected appActive flag, which this class does not write.
     */
    public boolean isAppActive() {
        return appActive;
    }

    public abstract DialogManager createDialog(Activity context);
}
