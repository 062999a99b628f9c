/*
 * Runs a single shared dialog flow that takes one purchased app from an offer prompt through
 * download, the unknown-sources permission and the installer, then reports install start and
 * completion metrics. startDownload stores the activity and record and shows the first dialog, and
 * onClick moves between steps by calling showDialog, which replaces the current dialog. dialogStep
 * is the shared state that reshowDialog, continueDownload and onDismissed check to know where the
 * flow stands. SKUs sent to the installer wait in pendingInstalls until onAppInstalled matches the
 * package name and sends the completion event.
 */
package com.meltario.freeway.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.download.AppDownloader;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.util.FreewayTypes.AppStore;
import com.meltario.smb.appsupport.FreewayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class AppInstallDialogManager implements com.meltario.freeway.android.CustomDialog.CustomDialogListener {
    final static String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "AppInstallationDialogHandler");

    /**
     * Built eagerly, so every caller of getInstance shares the one activity, record, dialog and
     * timer.
     */
    private static AppInstallDialogManager INSTANCE = new AppInstallDialogManager();
    Activity activity;
    PurchaseRecord downloadInfo;
    AppDownloader installWatcher = new AppDownloader();
    Handler handler = new Handler(Looper.getMainLooper());
    CustomDialog dialog;
    /**
     * Holds the step last passed to showDialog, except that it is set to DOWNLOAD after FINAL is
     * shown and to null when the user cancels the permission prompts.
     */
    CustomDialog.DialogType dialogStep;
    Timer timer;
    /**
     * cancelTimer resets this count to zero whenever it cancels an existing timer.
     */
    int timerTicks;
    /**
     * Keyed by SKU, which is compared with installed package names. Entries are added at the FINAL
     * step and removed by onAppInstalled, and each single call locks the map.
     */
    Map<String, PurchaseRecord> pendingInstalls = Collections.synchronizedMap(new HashMap<String, PurchaseRecord>());
    Runnable pendingTask;

    private AppInstallDialogManager() {
        initPendingTask();
    }

    private void initPendingTask() {
        pendingTask = new DialogProgressUpdater(this);
    }

    public static AppInstallDialogManager getInstance() {
        return INSTANCE;
    }

    /**
     * Entry Point call to start app download process.
     *
     * @param downloadInfo
     * @param activity
     */
    public void startDownload(final PurchaseRecord downloadInfo, final Activity activity) {
        // Replaces any earlier activity and record, so only one download flow is tracked at a
        // time.
        this.activity = activity;
        this.downloadInfo = downloadInfo;
        showDialog(CustomDialog.DialogType.DOWNLOAD);
    }

    /**
     * shows the appropriate dialog based on the current step
     *
     * @param dialogStepVal
     */
    void showDialog(final CustomDialog.DialogType dialogStepVal) {
        // The step is set before the old dialog is dismissed, so any onDismissed call for that
        // dialog already sees the new step. This holds even when the activity is finishing and no
        // dialog is shown.
        this.dialogStep = dialogStepVal;
        if (activity != null && downloadInfo != null) {

            if (!isActivityAlive()) {
                FileLogger.logInfo(TAG, "can not create dialog. Activity is destroyed");
                return;
            }
            // Closes the previous dialog before a new one is built, so at most one of these
            // dialogs is on screen.
            dismissDialog();
            dialog = new CustomDialog(activity, dialogStep, this);
            dialog.bindOffer(downloadInfo);
            dialog.show();

            switch (dialogStepVal) {
                case PROGRESS:
                    // Only the PROGRESS step starts the actual download, with a listener that
                    // reports back to this manager.
                    installWatcher.startAppDownload(downloadInfo.getTitle(), downloadInfo.getSku(), activity, new StatusListener(this));
                    break;
            }

        } else {
            // Logs which of the two required values was missing.
            FileLogger.logInfo(TAG, "can not create dialog. context is null: " + (null == activity) + " , downloadInfo is null: " + (null == downloadInfo));

        }

    }

    @Override
    public void onClick(boolean shouldCancel, CustomDialog.DialogType dialogType) {

        if (dialogType == CustomDialog.DialogType.DOWNLOAD) {
            if (shouldCancel) {
                // The positive button of the DOWNLOAD dialog goes ahead only once storage write
                // permission is granted.
                boolean hasPermission = PermissionManager.getInstance().isGranted(activity, PermissionManager.Permission.WRITE_EXTERNAL_STORAGE);
                if (hasPermission) {
                    // continueDownload proceeds only if the DOWNLOAD dialog is still showing.
                    continueDownload(true);
                } else {
                    Activity activity = this.activity;

                    if (activity != null && activity instanceof BaseActivity) {

                        // Without the permission, the download does not continue here; only a
                        // BaseActivity can request it.
                        List<PermissionManager.Permission> permissions = new ArrayList<PermissionManager.Permission>();
                        permissions.add(PermissionManager.Permission.WRITE_EXTERNAL_STORAGE);
                        ((BaseActivity) activity).requestPermissions(1005, permissions);
                    } else {
                        AppUtils.showToastResId(R.string.can_not_download, Toast.LENGTH_SHORT, true);
                    }
                }

            } else {
                // The other button leaves this flow: it records a start event for the Play store
                // and hands the SKU, claim flag, description and reward URL to openAppOrStore.
                dismissDialog();
                sendInstallStartEvent(AppStore.gplay);
                FreewayUtils.openAppOrStore(downloadInfo.getSku(), activity, downloadInfo.isClaimed(), downloadInfo.getDescription(), downloadInfo.getRewardUrl());


            }
        } else if (dialogType == CustomDialog.DialogType.PROGRESS) {
            if (shouldCancel) {
                // Closing PROGRESS while dialogStep is still PROGRESS reaches the branch in
                // onDismissed.
                dismissDialog();

            }
        } else if (dialogType == CustomDialog.DialogType.INTRO) {
            if (shouldCancel) {
                if (!AppUtils.canInstallUnknownApps(activity)) {
                    // On Android O and later, the app opens the per-app unknown-sources settings
                    // screen for its own package. The timer then polls at 500 ms intervals while
                    // dialogStep stays INTRO.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        dismissDialog();
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + AppUtils.getPackageNameStatic())));
                        startTimer();
                    } else {
                        // On older versions, the user is first shown the NEXTSTEP explanation.
                        showDialog(CustomDialog.DialogType.NEXTSTEP);
                    }
                } else {
                    showDialog(CustomDialog.DialogType.FINAL);
                    // This overrides the FINAL value that showDialog just stored. As a result,
                    // reshowDialog, which needs INTRO or NEXTSTEP, will not show the prompt again.
                    dialogStep = CustomDialog.DialogType.DOWNLOAD;
                }
            } else { // CANCEL
                dismissDialog();
                // With a null step, reshowDialog and continueDownload do nothing until a new flow
                // starts.
                dialogStep = null;
            }
        } else if (dialogType == CustomDialog.DialogType.NEXTSTEP) {
            dismissDialog();
            if (shouldCancel) {
                // Opens the general security settings and shows a long toast. The timer then
                // watches for the setting to change.
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                AppUtils.showToastResId(R.string.scroll_down_to, Toast.LENGTH_LONG, false);
                startTimer();
            } else {
                dialogStep = null;
            }
        } else if (dialogType == CustomDialog.DialogType.FINAL) {
            dismissDialog();
            if (shouldCancel) {
                // If the package is already installed, it is opened directly, with no claim,
                // description or reward URL.
                if (AppUtils.isPackageInstalled(activity, downloadInfo.getSku())) {
                    FreewayUtils.openAppOrStore(downloadInfo.getSku(), activity, false, null, null);
                } else {
                    // The record is stored before onInstalling runs, so the completion event can
                    // still use it even if onInstalling clears downloadInfo.
                    pendingInstalls.put(downloadInfo.getSku(), downloadInfo);
                    onInstalling(AppStore.meltario);
                    installWatcher.launchInstaller();
                }

            }
        }
    }

    final void startWatching() {
        if (installWatcher != null) {
            // Starts a new polling thread on each call.
            new StatusPollThread(this).start();
        }
    }


    @Override
    public void onDismissed(CustomDialog.DialogType dialogType) {
        FileLogger.logInfo(TAG, "dialogCancelled:=> dialogType: " + dialogType);
        // Example: if the user closes PROGRESS, dialogStep is still PROGRESS, so polling starts
        // and a download-failed toast is shown. If showDialog has already moved to another step,
        // nothing happens.
        if (dialogType == CustomDialog.DialogType.PROGRESS && dialogStep == CustomDialog.DialogType.PROGRESS) {
            startWatching();
            AppUtils.showToastResId(R.string.download_failed, Toast.LENGTH_SHORT, false);
        }
    }


    /**
     * Called when a package has been installed.
     *
     * @param packageName
     */
    public void onAppInstalled(String packageName) {
        FileLogger.logInfo(TAG, "installed package name: " + packageName);
        FileLogger.logInfo(TAG, "all entry of map: " + pendingInstalls.keySet().toString());
        // Empty or unknown package names are ignored. A second callback for the same package finds
        // no entry, because the first one removed it.
        if (!TextUtils.isEmpty(packageName) && pendingInstalls.containsKey(packageName)) {
            PurchaseRecord pendingInfo = pendingInstalls.get(packageName);
            pendingInstalls.remove(packageName);
            if (pendingInfo != null) {

                String installerName = AppUtils.getInstallerPackage(packageName, BaseFreewayApplicationLib.getInstance());
                FileLogger.logInfo(TAG, "package installer name: " + installerName);
                // Matches the installer case-insensitively against known stores. A null or unknown
                // installer counts as meltario.
                String appStoreUsed = null == installerName ? AppStore.meltario.toString() :
                        AppStore.gplay.getPackageName().equalsIgnoreCase(installerName) ? AppStore.gplay.toString() :
                                AppStore.amazon.getPackageName().equalsIgnoreCase(installerName) ? AppStore.amazon.toString() :
                                        AppStore.slideme.getPackageName().equalsIgnoreCase(installerName) ? AppStore.slideme.toString() :
                                                AppStore.xiaomimarket.getPackageName().equalsIgnoreCase(installerName) ? AppStore.xiaomimarket.toString() :
                                                        AppStore.FDroid.getPackageName().equalsIgnoreCase(installerName) ? AppStore.FDroid.toString() :
                                                                AppStore.meltario.toString();
                // The completion event uses the record from the map, not downloadInfo.
                sendInstallCompleteEvent(appStoreUsed, installerName, pendingInfo);
            } else {
                FileLogger.logInfo(TAG, "appInstalled=> downloadInfo obj is null for packageName: " + packageName + " . so not able to send app complete event");
            }
            // Flow state is reset only when the installed package is the current flow's SKU,
            // compared case-insensitively.
            if (downloadInfo != null && packageName.equalsIgnoreCase(downloadInfo.getSku())) {
                FileLogger.logInfo(TAG, "appInstalled=> finishing dialog information");
                downloadInfo = null;
                activity = null;
                dismissDialog();

                installWatcher.onPackageRemoved(packageName);

            }

        } else {
            FileLogger.logInfo(TAG, "appInstalled=> packageName not found in map");
        }
    }

    /**
     * dismisses the dialog if it is showing
     */

    public void dismissDialog() {
        // Does nothing when there is no activity or it is finishing, and the dialog reference is
        // kept.
        if (activity != null && !activity.isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
               
                	dialog.dismiss();
                
            }

        }
    }

    public void reshowDialog() {
        // The step that waits for the permission is INTRO on O and later and NEXTSTEP before that,
        // matching the value left in dialogStep after settings was opened.
        CustomDialog.DialogType intro = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ?
                CustomDialog.DialogType.INTRO : CustomDialog.DialogType.NEXTSTEP;
        if (activity != null && !activity.isFinishing()) {
            if ((dialog == null || !dialog.isShowing()) && dialogStep == intro) {
                // If the permission is still missing, the same prompt is shown again. Otherwise
                // the flow moves to FINAL and the step is set to DOWNLOAD, as in onClick.
                if (!AppUtils.canInstallUnknownApps(activity)) {
                	showDialog(intro);
                } else {
                    showDialog(CustomDialog.DialogType.FINAL);
                    dialogStep = CustomDialog.DialogType.DOWNLOAD;
                }
            }

        }
    }

    public void clearDialog() {
        if (activity != null && !activity.isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                
                	dialog.dismiss();

            }
        }
        // Unlike dismissDialog, this drops the reference even when the activity is gone.
        dialog = null;
    }

    /**
     * (re)starts the repeating timer, running every 500 ms.
     */
    private void startTimer() {
        // cancelTimer always leaves timer null, so a new Timer is created each time. A cancelled
        // java.util.Timer cannot take new tasks.
        cancelTimer();
        if (timer == null)
            timer = new Timer();
        // The first run comes after 500 ms, and later runs follow every 500 ms on the timer's own
        // thread.
        timer.schedule(new com.meltario.freeway.android.UnknownSourceTimerTask(this), 500, 500);
    }

    final void cancelTimer() {
        FileLogger.logInfo(TAG, "cancelTimer");
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTicks = 0;
        }

    }

    public void sendInstallStartEvent(AppStore store) {
        // No start event is sent once onInstalling has cleared the record.
        if (downloadInfo == null) {
            FileLogger.logInfo(TAG, "appInstallStart=> downloadInfo object is null so can not send event");
            return;
        }


        Map<String, Object> paramMap = new HashMap<String, Object>();
        // campaignId takes the record's description, operatorId its receipt data and appId its
        // status.
        paramMap.put(MetricsTracker.EventParam.campaignId.toString(), downloadInfo.getDescription());
        paramMap.put(MetricsTracker.EventParam.store.toString(), store.toString());
        paramMap.put(MetricsTracker.EventParam.operatorId.toString(), downloadInfo.getReceiptData());
        paramMap.put(MetricsTracker.EventParam.appId.toString(), downloadInfo.getStatus());

        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        tracker.trackEventWithProperties(MetricsTracker.EventType.APP_INSTALL_START, paramMap);
    }

    public void sendInstallCompleteEvent(String store, String installerName, PurchaseRecord purchaseRecord) {
        if (purchaseRecord == null) {
            FileLogger.logInfo(TAG, "appInstallComplete=> downloadInfo object is null so can not send appInstallComplete event");
            return;
        }
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put(MetricsTracker.EventParam.campaignId.toString(), purchaseRecord.getDescription());
        paramMap.put(MetricsTracker.EventParam.store.toString(), store);
        // The installer name is added only when the system reports one.
        if (installerName != null) {
            paramMap.put(MetricsTracker.EventParam.installerName.toString(), installerName);
        }
        paramMap.put(MetricsTracker.EventParam.operatorId.toString(), purchaseRecord.getReceiptData());
        paramMap.put(MetricsTracker.EventParam.appId.toString(), purchaseRecord.getStatus());

        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        tracker.trackEventWithProperties(MetricsTracker.EventType.APP_INSTALL_COMPLETE, paramMap);
    }

    public void onInstalling(AppStore store) {
        SponsoredAppDownloadTracker.getInstance().sendInstallingEvents();
        // The record is kept only when its result is the success constant, compared by reference.
        if (downloadInfo != null && downloadInfo.getResult() != MetricsTracker.EventParam.success) {
            downloadInfo = null;
            FileLogger.logInfo(TAG, "appInstallInstalling=> DownloadedStatus is failed so setting downloadInfo object as null");
        }
    }

    public boolean isActivityAlive() {
        return activity != null && !activity.isFinishing();
    }

    public boolean isDialogShowing() {
        return activity != null && !activity.isFinishing() && dialog != null && dialog.isShowing();
    }

    public void clearPendingInstalls() {
        FileLogger.logInfo(TAG, "clearData=> clear map which hold info of packages");
        pendingInstalls.clear();
    }

    public void continueDownload(boolean shouldContinue) {
        // Moves to PROGRESS only while the DOWNLOAD dialog is still on screen, so a late call
        // after the dialog has closed does nothing.
        if (shouldContinue && isDialogShowing() && dialogStep == CustomDialog.DialogType.DOWNLOAD) {
            sendInstallStartEvent(AppStore.meltario);
            showDialog(CustomDialog.DialogType.PROGRESS);
        }
    }
}
