/*
 * Launcher screen that leaves only when two conditions hold: an auth token is stored and the
 * catalog state holder reports a usable catalog. handleStartup posts message 1008 when a token
 * exists, and handleMessage then sets tokenLoaded and evaluates the current catalog state.
 * CatalogListener forwards later state changes from appConfig.stateHolder to the same
 * handleCatalogState. Once both conditions hold, catalogRequested latches and the user goes either
 * to the intro screen or, through routeToNextScreen, to the category screen with deep-link or
 * notification extras, and the launcher finishes. Loss of network and failed fetches are handled
 * by the no-internet dialog 503 and a single retry in onResumeExtra.
 */
package com.meltario.freeway.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.LocationService;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.R;

/**
 * Launcher Activity for SponsoredLib
 */
public class BaseLauncherActivity extends BaseActivity implements Handler.Callback {

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "BaseLauncherActivity");

    protected Context launcherContext;

    /**
     * Set once navigation starts in handleCatalogState, so repeated AVAILABLE, NO_CHANGE or
     * UI_UPDATE notifications do not launch the next screen twice.
     */
    protected boolean catalogRequested;

    /**
     * Becomes true only when message 1008 is handled; until then catalog notifications cannot
     * trigger navigation.
     */
    private boolean tokenLoaded;
    /**
     * Kept in a field so that onDestroy removes the same observer instance that onCreate
     * registered.
     */
    private final Observables.ValueObserver<CatalogManager.CatalogState> catalogCallback = new CatalogListener(this);
    /**
     * Handler bound to the creating thread's looper with this activity as its callback, so message
     * 1008 is processed in handleMessage after the current work returns.
     */
    protected Handler messageHandler = new Handler(this);

    /**
     * Allows one automatic catalog retry in onResumeExtra; the Exit listener of the server error
     * dialog resets it to false.
     */
    boolean retryShown = false;

    protected BroadcastReceiver smsReceiver;

    /**
     * Constructor
     */
    public BaseLauncherActivity() {
        super();
        // SmsOtpReceiver hands any code it finds to onOtpReceived of this launcher.
        smsReceiver = new SmsOtpReceiver(this);
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        launcherContext = this;

        // From here on, every state change reaches handleCatalogState through CatalogListener,
        // even before the token has loaded.
        appConfig.stateHolder.addObserver(catalogCallback);
    }


    //=============================================================================================
    // Region Catalog

    protected void handleStartup() {
        settings2.putBoolean(PreferenceStore.PreferenceKey.IS_FIRST_RUN,  false, true);


        // With a stored token, navigation runs asynchronously through message 1008. Without one,
        // the authenticate screen opens only if the intent asked for sign-in; otherwise the
        // launcher stays where it is.
        if(!TextUtils.isEmpty(settings2.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
            messageHandler.obtainMessage(1008).sendToTarget();
        } else {
            Intent intent = getIntent();

            if (intent.getBooleanExtra("com.meltario.freeway.android.extra.sign.in.request", false)) {
                Intent launch = new Intent();
                launch.setAction("com.meltario.sponsered.open.authenticate.roamfree");
                // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the
                // authenticate screen, so its result goes to whoever started the launcher.
                launch.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(launch);
            }

        }


    }

    /**
     * Shared entry point, also run by the Retry button of dialog 503.
     */
    void checkNetworkAndLoadCatalog() {
        if (ConnectivityUtil.isConnected()) {
            loadCatalog();
        } else {
                // No Internet
            showNoInternetDialog();
        }
    }

    private void loadCatalog() {
        // Without a stored token, neither progress dialog 502 nor a refresh is started.
        if(!TextUtils.isEmpty(settings2.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
            dialogManager.showProgressDialog(getResources().getString(
                    R.string.dialog_laucher_activity_loading_header),
                    getResources().getString(
                            R.string.dialog_laucher_activity_loading_message),
                    502);
            // The result arrives later as a state change on appConfig.stateHolder and is handled
            // in handleCatalogState.
            appConfig.refreshNow();
        }

    }

    private void showNoInternetDialog() {
        // Dialog 503 offers Retry, which runs checkNetworkAndLoadCatalog again, and Exit, which finishes the
        // launcher.
        dialogManager.showTwoButtonDialog(getResources().getString(
                        R.string.dialog_no_internet_connection_heading),
                getResources().getString(
                        R.string.dialog_no_internet_connection_message),
                getResources().getString(R.string.retry),
                new CatalogRetryClickListener(this),
                getResources().getString(R.string.exit_app),
                new ExitClickListener(this),
                503);
        // A report is sent each time the dialog is shown, including after repeated retries.
        ErrorReporter.getInstance().reportError(
                R.string.dialog_no_internet_connection_message,
                R.string.error_cause_no_catalog_network_failure, new Object[0]);
    }

    /**
     * While dialog 503 is showing, this override dismisses nothing, so the retry prompt cannot be
     * closed through this path.
     */
    @Override
    protected void dismissDialog() {
        // keep the no internet dialog on screen
        if(!dialogManager.isDialogShowing(503)){
            super.dismissDialog();
        }
    }


    /**
     * Called both by CatalogListener and directly by handleMessage with appConfig.stateHolder
     * itself.
     */
    protected void handleCatalogState(Observables.Value<CatalogManager.CatalogState> stateValue) {
          CatalogManager.CatalogState state = stateValue.getValue();
        FileLogger.logInfo(logTag, "handleCatalogState callback is called state: "+state);
        if (state == null) {
            return;
        }
        switch (state) {
            case AVAILABLE:
            case NO_CHANGE: case UI_UPDATE:
                // Needs tokenLoaded from message 1008, isCatalogReady, a non-null token and
                // catalogRequested still false. An empty token string passes this null check.
                if (tokenLoaded && isCatalogReady() && (settings2.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true) != null) && !catalogRequested) {
                        catalogRequested = true;
                    // For Roamfree builds or when subscriptions are supported, a positive operator
                    // id together with SHOW_INTRO opens the intro screen. For example, operatorId
                    // 0 goes to routeToNextScreen even when SHOW_INTRO is true.
                    if (Brand.isRoamfree() || AppUtils.isSubscriptionSupported(settings2)) {
                        int operatorId = settings2.getInt(PreferenceStore
                                .PreferenceKey.OPERATOR_ID_TO_CONTROL_CATALOG, true);
                        if (operatorId > 0 && settings2.getBoolean(PreferenceStore
                                .PreferenceKey.SHOW_INTRO, true)) {
                            Intent launch = new Intent();
                            launch.setAction("com.meltario.freeway.android.ui.intro.activity.roamfree");
                            startActivity(launch);
                            finish();
                        } else {
                            routeToNextScreen();
                        }
                    } else {
                        routeToNextScreen();
                    }
                }

                break;
            case NOT_AVAILABLE:
                // Only NO_LOCATION and NETWORK_FETCH_FAILED are handled; any other error leaves
                // the screen as it is.
                switch (state.getError()) {
                    case NO_LOCATION:
                        LocationService locationService = Injector.get(LocationService.class);
                        locationService.handleNoLocationFix();
                        break;
                    case NETWORK_FETCH_FAILED:
                        if(dialogManager!=null)
                            dialogManager.dismissDialog(502);
                        // Closes the loading dialog first; onResumeExtra then either retries once
                        // or shows the server error dialog.
                        onResumeExtra();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private boolean isCatalogReady() {
        boolean isSdkInitilize = tracker.isSdkInitialized();
        boolean isCacheOpAreSame = tracker.checkOperatorInfoMatch();
        boolean isCatalogAvailable = appConfig.isCatalogReady();
        boolean isCatalogFetched = appConfig.hasCampaignStoreData();

        FileLogger.logInfo(logTag,"isSdkInitilized = "+isSdkInitilize+" , isCachedOperatorSame = "+isCacheOpAreSame+" , isCatalogAvailable = "+isCatalogAvailable+" , isCatalogFetched = "+isCatalogFetched);
        // Example: a catalog that is ready while the SDK is not initialized and the operator info
        // does not match returns false, so navigation waits for a later state change.
        return (isCatalogAvailable || isCatalogFetched) && (isSdkInitilize || isCacheOpAreSame);
    }

    //   Defines Catalog  Activation Ends   //
    //=======================================================================================

    @Override
    public void onDestroy() {
        dialogManager.dismissDialog(502);
        super.onDestroy();
        // Removing the observer stops later catalog changes from reaching this destroyed activity.
        appConfig.stateHolder.removeObserver(catalogCallback);
    }


    /**
     * Retries the catalog load once, then shows the server error dialog.
     **/
    protected void onResumeExtra() {
        // Example: the first NETWORK_FETCH_FAILED while connected sets retryShown and reloads. A
        // second one shows the server error dialog under id 502, the same id as the progress
        // dialog. When offline, the no-internet dialog appears instead and retryShown is left
        // unchanged.
        if (ConnectivityUtil.isConnected()) {
            if (retryShown) {
                dialogManager.showTwoButtonDialog(getResources().getString(R.string.dialog_heading_error),
                        getResources().getString(R.string.dialog_server_error_message),
                        null,
                        null,
                        getResources().getString(R.string.exit_app),
                        new ExitOnErrorClickListener(this),
                        502);
                ErrorReporter.getInstance().reportError(
                        R.string.dialog_server_error_message,
                        R.string.error_cause_no_catalog_retry_failure, new Object[0]);
            } else {
                retryShown = true;
                loadCatalog();
            }
        } else {
            // No Internet
            showNoInternetDialog();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1008:
                tokenLoaded  = true;
                FileLogger.logInfo(logTag, "mHandler : Token Loaded");
                // When the country is not supported, the catalog is skipped and the user goes
                // straight to the next screen.
                if(settings2.getBoolean(PreferenceStore.PreferenceKey.IS_COUNTRY_SUPPORTED, true)) {
                    handleCatalogState(appConfig.stateHolder);
                }
                else {
                    routeToNextScreen();
                }
                break;
            default:
                break;
        }
        return true;
    }


    private void  routeToNextScreen() {
        String flow = null;
        boolean launchedFromHistory = false;
        final Intent intent = getIntent();
        final int flags = intent.getFlags();
        // A relaunch from recents carries the old intent, so its "from" extra is ignored in that
        // case.
        if((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
            launchedFromHistory = true;
        }
        if(!launchedFromHistory){
           flow = getIntent().getStringExtra("from");
        }
        String action = getIntent().getAction();
        String data = getIntent().getDataString();

        FileLogger.logInfo(logTag, String.format("action = %s, data = %s, from = %s", action, data, flow));
        Intent categoryIntent = new Intent();
        categoryIntent.setAction("com.meltario.sponsered.open.freeway.category_freeway_2.0.roamfree");

        if (!TextUtils.isEmpty(flow) && flow.equalsIgnoreCase(AppUtils.OfferCategory.NOTIFICATION.toString())) {
            categoryIntent.putExtra("from", flow);
            categoryIntent.putExtra("campaignId", getIntent().getIntExtra("campaignId", 0));
            categoryIntent.putExtra("isReward", getIntent().getBooleanExtra("isReward", false));
        } else if (Intent.ACTION_VIEW.equals(action) && !TextUtils.isEmpty(data) && data.contains("freeway://offer")) {
            String campaignId = data.substring(data.lastIndexOf("/") + 1);

            if (!launchedFromHistory) {
                // When launched from history, flow stays null, so "from" is put as null.
                flow = AppUtils.OfferCategory.OFFER_LINK_NOTIFICATION.toString();
            }
            int id = 0;
            try {
                id = Integer.parseInt(campaignId);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            categoryIntent.putExtra("from", flow);
            categoryIntent.putExtra("campaignId", id);
        } else {
            categoryIntent.putExtra("from_launcher", true);
        }
        // CLEAR_TOP brings an existing category screen in the task forward and removes the
        // activities above it.
        categoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(categoryIntent);
        finish();
    }

    /**
     * Does nothing here; SmsOtpReceiver calls it with the first four characters of a matching SMS
     * and autoLogin true.
     */
    protected void onOtpReceived(String messageBody, boolean autoLogin) {
    }

    //     *Defines  NetWork and navigation Stuff Ends *//
    //endregion
}
