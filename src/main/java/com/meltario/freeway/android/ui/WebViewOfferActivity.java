/*
 * Shows sponsored web content in a WebView and decides, navigation by navigation, which pages may
 * load. onCreate picks one of four modes from the launch intent: a weather URL, a triposo URL, a
 * debug URL, or else a catalog campaign looked up by campaignId. It then loads that mode's start
 * page. The mode flags steer isUrlAllowed, which matches each target against the mode's allow list
 * or the campaign's base URL, exclusion list and inclusion list. Blocked targets are reported to
 * MetricsTracker and shown in a slide-up message. The VPN session is connected in onStart and
 * reported and disconnected in onStop, and a catalog-state observer lives from onCreate to
 * onDestroy.
 */
package com.meltario.freeway.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.SessionTracker;
import com.meltario.freeway.android.VpnSessionManager;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewOfferActivity extends Activity implements View.OnClickListener {
    protected static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "WebViewOfferActivity");

    WebView webView;
    /**
     * Child window made by onCreateWindow for pages that open popups; handleBack deals with it
     * before the main view.
     */
    private WebView popupWebView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeContainer;
    CatalogManager campaignManager;
    private ImageView freewayIcon;
    private ImageView crossIconButton;
    private ImageView forwardButton;
    private ImageView backButton;
    private String fromSource;
    /**
     * Stays 0 in the three URL modes and when the intent has no campaignId; reportBlockedUrl then
     * sends the string "0".
     */
    int campaignId;
    CatalogData.Content campaign;
    private String triposoUrl;
    /**
     * Reason label left by the last containsUrlPattern or isUrlAllowed call; reportBlockedUrl
     * reads it right after the isUrlAllowed call that set it.
     */
    private String blockReason;
    RelativeLayout nonsponsoredMessageLayout;
    private TextView slideMessageView;
    /**
     * Counter state for handleLogoTap; ResetOfferStateRunnable is posted 5 seconds after the first
     * counted tap.
     */
    boolean tapTimerActive;
    /**
     * Lets markCampaignShown return true at most once per activity instance, as nothing shown here
     * sets it back to false.
     */
    private boolean hasPromptShown = false;
    int tapCount = 0;
    /**
     * Bound to the looper of the thread that constructs the activity; carries the 5-second tap
     * timeout.
     */
    private Handler handler = new Handler();
    protected PreferenceStore preferences;

    private final String httpScheme = "http";
    private final String httpsScheme = "https";
    /**
     * onReceivedError clears this, so the next finished page enables pull-to-refresh even on a map
     * page, and the flag is then set back.
     */
    boolean shouldEnableRefresh = true;
    /**
     * A finished page whose URL contains any of these substrings, compared case-insensitively,
     * gets pull-to-refresh turned off.
     */
    private String[] mapsHosts = {"google.com/maps", "maps.google.com"};
    private boolean isDebugUrl = false;
    private boolean isWeatherUrl = false;
    private boolean isTriposoUrl = false;
    /**
     * Substring allow lists for the weather and triposo modes, filled once in onCreate.
     */
    private List<String> weatherAllowList = new ArrayList<>();
    private List<String> triposoAllowList = new ArrayList<>();
    private final String accuweatherHost = "accuweather.com";
    private FreewaySdkManager sdkManager;
    private Observables.ValueObserver<CatalogManager.CatalogState> campaignListener;

    /**
     * Labels stored in blockReason: NOT_INCLUDED when no inclusion entry matches, EXCLUDED for
     * exclusion-list checks, and OTHER when a non-web scheme is refused.
     */
    enum ExclusionReason {
        NOT_INCLUDED("notIncluded"),
        EXCLUDED("excluded"),
        OTHER("other reasons");
        private String label;

        ExclusionReason(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Dependencies fetched here exist before onCreate; the observer is built here but is attached
     * to the catalog state holder only at the end of onCreate.
     */
    public WebViewOfferActivity() {
        sdkManager = Injector.get(FreewaySdkManager.class);
        campaignListener = new CatalogStateCallback(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_webview);

        webView = findViewById(R.id.webView);
        preferences = Injector.get(PreferenceStore.class);

        progressBar = findViewById(R.id.progress_bar);
        swipeContainer = findViewById(R.id.swipe_container);
        campaignManager = Injector.get(CatalogManager.class);

        freewayIcon = findViewById(R.id.freeway_icon);
        backButton = findViewById(R.id.back_btn);
        forwardButton = findViewById(R.id.forward_btn);
        crossIconButton = findViewById(R.id.cross_icon_btn);
        slideMessageView = findViewById(R.id.slide_conditional_message);

        //Message view
        nonsponsoredMessageLayout = findViewById(R.id.nonsponsored_content_message_layout);
        if (sdkManager.isEligibleForSponsorship()) {
            FreewayUtils.showSponsoredToast(this, null, false);
        }
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        freewayIcon.setOnClickListener(this);
        crossIconButton.setOnClickListener(this);
        // A fresh WebView has no forward history, so the forward button starts dimmed at alpha
        // 0.4.
        updateForwardButton();

        Intent intent = getIntent();
        String debugUrl = intent.getStringExtra("debugUrl");
        String weatherUrl = intent.getStringExtra("weatherUrl");
        triposoUrl = intent.getStringExtra("triposoUrl");
        String tripTitle = intent.getStringExtra("name");

        // Mode priority: a non-empty weather URL wins over triposo, and triposo over debug. Only
        // when all three extras are empty does the campaign path read campaignId, with a default
        // of 0.
        if (!TextUtils.isEmpty(weatherUrl)) {
            isWeatherUrl = true;
            weatherAllowList.add(accuweatherHost);
        } else if (!TextUtils.isEmpty(triposoUrl)) {
            isTriposoUrl = true;
            
            if (triposoUrl.toLowerCase().contains("www")) {
                triposoUrl = triposoUrl.toLowerCase().replace("", "");
            }
            // Entries are the full start URL and the domain from extractReferralDomain. In this
            // mode containsUrlPattern strips their schemes before matching.
            triposoAllowList.add(triposoUrl);
            triposoAllowList.add(AppUtils.extractReferralDomain(triposoUrl) );
            // URL modes use a synthetic campaign (id 110, content id 0, end time and usage limit
            // -1), so the session and VPN code still get a Content.
            campaign = createDefaultCampaign();
            FreewayUtils.reportSponsoredWebEvent(campaign.getId(), FreewayTypes.Section.TRIPOSO.getPath(), tripTitle, triposoUrl);
        } else if (!TextUtils.isEmpty(debugUrl)) {
            isDebugUrl = true;
            campaign = createDefaultDebugCampaign();
        }
        else {
            campaignId = intent.getIntExtra("campaignId", 0);
            fromSource =getIntent().getStringExtra("from");
            // May return null; the load step below then only logs instead of loading a page.
            campaign = campaignManager.findCampaignByIdAny(campaignId);
        }

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Allowing script-opened windows and multiple windows is what routes popup requests to
        // OfferChromeClient.onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from Lollipop on, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // The popup view gets the same OfferWebViewClient, so navigations in either view go
        // through checkUrlAllowed.
        webView.setWebViewClient(new OfferWebViewClient());
        webView.setWebChromeClient(new OfferChromeClient());

        if (isDebugUrl || isWeatherUrl) {
            String url = isDebugUrl ? debugUrl : weatherUrl;
            webView.loadUrl(url);
        } else if (isTriposoUrl) {
            webView.loadUrl(triposoUrl);
        } else {
            // Campaign mode starts at the first content app's base URL. With no campaign or no
            // content app, nothing is loaded.
            if (campaign != null && campaign.getFirstContentApp() != null) {
                String firstContentPackage = campaign.getFirstContentApp().getBaseUrl();
                webView.loadUrl(firstContentPackage);
            } else {
                FileLogger.logInfo(logTag, " webview offer campaign is null for campaign Id : " + campaignId);
            }
        }

        initSwipeRefresh();
    // Removed again in onDestroy.
    campaignManager.stateHolder.addObserver(campaignListener);
    }

    private CatalogData.Content createDefaultCampaign() {
        CatalogData.Content content = new CatalogData.Content();
        content.setId(110);
        content.addContentId(0);
        content.setEndTime(-1);
        content.setUsageLimitBytes(-1);
        return content;
    }

    /**
     * Reports the web session, then disconnects the VPN if connected. In triposo or debug mode, or
     * when there is no content app, the id sent is the first content id (0 for the synthetic
     * campaigns). Otherwise it is the first app's package name. Only triposo mode sends its URL,
     * and onSessionChanged runs only when onApp is true; onStop passes false.
     */
    void reportSession(boolean onApp) {
        SessionTracker sessionTracker = Injector.get(SessionTracker.class);
        String packageNameOrId = String.valueOf(isTriposoUrl || isDebugUrl || campaign.getFirstContentApp() == null ? campaign.getFirstContentId().intValue() : campaign.getFirstContentApp().getPackageName());

        if (isTriposoUrl) {
            sessionTracker.reportWebSession(packageNameOrId,triposoUrl);
        } else {
            sessionTracker.reportWebSession(packageNameOrId,"");
        }
        if (onApp) {
            sessionTracker.onSessionChanged(onApp);
        }

        VpnSessionManager.getInstance().disconnectIfConnected();
    }

    /**
     * Produces the same synthetic content as createDefaultCampaign.
     */
    private CatalogData.Content createDefaultDebugCampaign() {
        CatalogData.Content content = new CatalogData.Content();
        content.setId(110);
        content.addContentId(0);
        content.setEndTime(-1);
        content.setUsageLimitBytes(-1);
        return content;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button shares handleBack with the system back key.
        if (id == R.id.back_btn) {
            handleBack();
        } else if (id == R.id.forward_btn) {
            // Forward advances only when history exists, then re-checks the button's dimming.
            if (webView.canGoForward()) {
                webView.goForward();
                updateForwardButton();
            }
        } else if (id == R.id.freeway_icon) {
            finish();

        } else if (id == R.id.cross_icon_btn) {
            // Clearing the animation first stops a running slide from reshowing the layout after
            // it is hidden.
            nonsponsoredMessageLayout.clearAnimation();
            nonsponsoredMessageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with onStop, which reports and disconnects. Weather mode has no campaign, so it
        // never connects.
        if (campaign != null && !campaign.isStopped()){
            VpnSessionManager.getInstance().connect(campaign);
        }
    }

    /**
     * Starts the data-exhausted screen only when some activity resolves the action with
     * MATCH_DEFAULT_ONLY; otherwise nothing happens. The extra carries campaign.getTitle(), so
     * campaign must be non-null here.
     */
    final void showDataLimitExhausted() {
        Intent dataExhaustedIntent = new Intent();
        dataExhaustedIntent.setAction("usage.data.limit.exhausted.roamfree");
        dataExhaustedIntent.putExtra("usage.data.limit.exhausted.app.name.roamfree", campaign.getTitle());
        List<ResolveInfo> receivers = getPackageManager()
                .queryIntentActivities(dataExhaustedIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasReceiver = receivers.size() > 0;
        if (hasReceiver) {
            dataExhaustedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(dataExhaustedIntent);
        }
    }

    /**
     * Marks the campaign prompt as shown, so it is handled only once.
     *
     * @param campaign the campaign to check
     * @return true the first time a stopped campaign is seen while the app is in the foreground, otherwise false.
     */
    boolean markCampaignShown(CatalogData.Content campaign) {
        // All four conditions must hold: a non-null campaign that is stopped, no earlier prompt,
        // and the app in the foreground.
        if (campaign != null &&
                campaign.isStopped() &&
                !this.hasPromptShown &&
                AppUtils.isAppInForegroundState(this, getPackageName())) {
            this.hasPromptShown = true;
            return true;
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same guard as onStart, so a session is only reported for a campaign that would have been
        // connected.
        if (campaign != null && !campaign.isStopped()) {
            reportSession(false);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops catalog state changes from reaching this activity after it is destroyed.
        campaignManager.stateHolder.removeObserver(campaignListener);
    }

    /**
     * An attached popup comes first: it goes back in its own history, or, with none left, it is
     * detached and destroyed. The field still points to the destroyed view, so the
     * isAttachedToWindow check makes later back presses skip it. Next, the main view goes back,
     * which also counts a tap. With no history at all, the activity finishes.
     */
    private void handleBack() {
        if (popupWebView != null && ViewCompat.isAttachedToWindow(popupWebView)) {
            if(popupWebView.canGoBack()) {
                popupWebView.goBack();
            } else {
                ViewGroup parent = (ViewGroup) popupWebView.getParent();
                if(parent !=null ){
                    parent.removeView(popupWebView);
                }
                popupWebView.destroy();
            }
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
            updateForwardButton();
            handleLogoTap();
        } else {
            finish();
        }
    }

    /**
     * Counts back steps in the main view. The first tap starts a 5-second ResetOfferStateRunnable.
     * On the third, for example three back steps in a row, the return-to-logo message is shown,
     * the count goes to 0 and the timer flag is cleared, so the next tap posts a new timer.
     */
    private void handleLogoTap() {
        if (!tapTimerActive) {
            tapTimerActive = true;
            handler.postDelayed(new ResetOfferStateRunnable(this), 5000L);
        }
        tapCount ++;
        if (tapCount == 3) {
            slideMessageView.setText(AppUtils.getStringResource(R.string.tap_on_logo_to_return_freeway));
            showReturnMessage();
            tapCount =0;
            tapTimerActive = false;
        }
    }

    private void initSwipeRefresh() {
        swipeContainer.setOnRefreshListener(new OfferRefreshListener(this));
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Full opacity when forward history exists, otherwise 0.4 as a disabled look.
     */
    private void updateForwardButton() {
        if(webView.canGoForward()) {
            forwardButton.setAlpha(1.0f);
        } else {
            forwardButton.setAlpha(0.4f);
        }
    }

    /**
     * Returns what shouldOverrideUrlLoading expects, so true cancels the load. A null or empty URL
     * returns true but is neither reported nor messaged. Matching uses the URL with query
     * parameters stripped, while the report gets the raw URL. showBlockedState runs on every call,
     * allowed or not.
     */
    private boolean checkUrlAllowed(final String url, String currentHost) {
        boolean isAllowed = false;
        if (!TextUtils.isEmpty(url)) {
            String newUrl = AppUtils.stripQueryParams(url);
            isAllowed = isUrlAllowed(newUrl, currentHost);
            if (!isAllowed) {
                reportBlockedUrl(url, currentHost);
                slideMessageView.setText(AppUtils.getStringResource(R.string.sponsored_content_not_available));
                showReturnMessage();
            }
        }
        showBlockedState(url, isAllowed);
        return !isAllowed;
    }

    private void reportBlockedUrl(String blockedUrl, String currentUrl) {
        Map<String, Object> params = new HashMap<>();
        // Campaign 0 is sent as the string "0", other ids as the integer.
        params.put(MetricsTracker.EventParam.campaignId.toString(), campaignId == 0 ? "0" : campaignId);
        params.put(MetricsTracker.EventParam.currentUrl.toString(), currentUrl);
        params.put(MetricsTracker.EventParam.blockedUrl.toString(), blockedUrl);
        params.put(MetricsTracker.EventParam.reason.toString(), blockReason);
        MetricsTracker tracker = Injector.get(MetricsTracker.class);
        tracker.trackEventInternal(MetricsTracker.EventType.WEB_BLOCKED, params, TrackingOptions.Provider.All);
    }

    private void showBlockedState(String endUrl, boolean isAllowed) {
        // runOnUiThread runs the runnable at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new LogUrlRunnable(this, endUrl, isAllowed));
    }

    private void showReturnMessage() {
        // Skipped while the layout is visible, so repeated blocks don't restart the slide.
        if (nonsponsoredMessageLayout.getVisibility() != View.VISIBLE) {
            Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            nonsponsoredMessageLayout.startAnimation(slideUpAnimation);
            nonsponsoredMessageLayout.setVisibility(View.VISIBLE);
            // The 2000 ms duration and SlideOutAnimationListener are set after the animation has
            // started.
            slideUpAnimation.setDuration(2000L);
            slideUpAnimation.setAnimationListener(new SlideOutAnimationListener(this));
        }
    }

    /**
     * Debug mode allows everything, while weather and triposo modes need a match in their own
     * allow list. Campaign mode allows a web URL that contains the base URL. Failing that, an
     * exclusion match blocks it. A URL missing from a non-empty inclusion list is allowed only if
     * its referrer, with the query stripped, is on that list. With no inclusion list it is
     * allowed. So a link to an unlisted host opened from an included page still loads.
     */
    private boolean isUrlAllowed(final String endUrl, final String refUrl) {
        boolean isAllowed = true;
        if (isDebugUrl || isWeatherUrl) {
            if (!isDebugUrl) {
                isAllowed = containsUrlPattern(weatherAllowList, endUrl, false);
            }
        }
        else if (isTriposoUrl) {
            isAllowed = containsUrlPattern(triposoAllowList, endUrl, false);
        }
        else {
            String firstContentPackage = campaign.getFirstContentApp() != null ? campaign.getFirstContentApp().getBaseUrl() : null;
            final String scheme = AppUtils.getUriScheme(endUrl);
            // A null scheme or any scheme containing "http" is treated as web.
            if (scheme == null || scheme.contains(httpScheme) | scheme.contains(httpsScheme)) {
                isAllowed = !TextUtils.isEmpty(firstContentPackage) && endUrl.toLowerCase().contains(firstContentPackage.toLowerCase());
                // An exclusion hit is checked before the inclusion list, so it blocks even an
                // included URL.
                if (!isAllowed && !containsUrlPattern(campaign.getExclusionUrls(), endUrl, true)) {
                    final List<String> inclusionList = campaign.getInclusionUrls();
                    if (inclusionList != null && !inclusionList.isEmpty() && !containsUrlPattern(inclusionList, endUrl, false)) {
                        isAllowed = containsUrlPattern(inclusionList, AppUtils.stripQueryParams(refUrl), false);
                    } else {
                        isAllowed = true;
                    }
                }
            } else {
                // non-web schemes are only allowed when a known scheme handler does not take them
                isAllowed = false;
                // The first UriScheme whose name starts the URL, ignoring case, decides. The URL
                // is allowed only when handleIntentUrl returns false, and a URL matching no scheme
                // stays blocked.
                for (FreewayTypes.UriScheme uriScheme : FreewayTypes.UriScheme.values()) {
                    if (endUrl.toLowerCase().startsWith(uriScheme.name().toLowerCase())) {
                        isAllowed = !AppUtils.handleIntentUrl(this, uriScheme, endUrl);
                        break;
                    }
                }
                if (!isAllowed) {
                    blockReason = ExclusionReason.OTHER.getLabel();
                }
            }
            // Roamfree users not eligible for sponsorship may open any URL
            if (Brand.isRoamfree() && !sdkManager.isEligibleForSponsorship()) {
                isAllowed = true;
            }
            // Logged for every campaign-mode decision, with both lists, to show why a URL was let
            // through or blocked.
            FileLogger.logInfo(logTag, String.format(
                    "isUrlAllowed[%s] for URL[%s], referrerUrl[%s] BaseUrl[%s], InclusionList[%s], ExclusionList[%s]",
                    isAllowed, endUrl, refUrl, firstContentPackage,
                    campaign.getInclusionUrls(), campaign.getExclusionUrls()));
        }

        return isAllowed;
    }

    /**
     * Case-insensitive substring test of the URL against each entry; null entries are skipped. As
     * a side effect it sets blockReason. A match in an exclusion check gives EXCLUDED, a miss
     * gives EXCLUDED or NOT_INCLUDED by the excluded flag, and a successful inclusion match leaves
     * the earlier reason in place. A null URL or a null or empty list returns false with the
     * reason set.
     */
    private boolean containsUrlPattern(List<String> urlList, final String url, boolean excluded) {
        boolean isUrlExists = false;
        if (url != null && urlList != null && urlList.size() > 0) {
            for (String listUrl : urlList) {
                if (isTriposoUrl) {
                    listUrl = AppUtils.stripScheme(listUrl);
                }
                FileLogger.logInfo(logTag, " listUrl " + listUrl + " url : " + url);
                if (listUrl != null && url.toLowerCase().contains(listUrl.toLowerCase())) {
                    FileLogger.logInfo(logTag, " isUrlExists = true; ");
                    isUrlExists = true;
                    if (excluded) {
                        blockReason = ExclusionReason.EXCLUDED.getLabel();
                    }
                    break;
                }
            }
        }
        if (!isUrlExists) {
            blockReason = excluded ? ExclusionReason.EXCLUDED.getLabel() :
                    ExclusionReason.NOT_INCLUDED.getLabel();
        }
        return isUrlExists;
    }

    private class OfferChromeClient extends WebChromeClient {
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            FileLogger.logInfo(logTag, "onCloseWindow view = " + window);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The user decides for each origin; the answer is not remembered.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the allow button yields BUTTON_POSITIVE; passing false for retain keeps
                    // the WebView from storing the answer.
                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                }
            };
            new AlertDialog.Builder(WebViewOfferActivity.this)
                    .setMessage(getString(R.string.web_location_prompt, origin))
                    .setPositiveButton(R.string.web_location_allow, answer)
                    .setNegativeButton(R.string.web_location_deny, answer)
                    .show();
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // The bar reappears on the first progress callback of each load. At 100 it hides and
            // the refresh spinner stops.
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);
            }
        }

        /**
         * The popup is built on the application context, added as a child of the requesting view
         * and handed back through WebViewTransport. Sending resultMsg completes the window
         * creation, and returning true reports that a window was made. A newer popup replaces the
         * field, so handleBack sees only the latest one.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            FileLogger.logInfo(logTag, "onCreateWindow ");
            popupWebView = new WebView(getApplicationContext());
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setWebViewClient(new OfferWebViewClient());
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            view.addView(popupWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

    private class OfferWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String s) {
            return checkUrlAllowed(s, view.getUrl());
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String baseUrl = view.getUrl();
            // A null request gives a null target, which checkUrlAllowed blocks.
            String targetUrl = request != null ? request.getUrl().toString() : null;
            return checkUrlAllowed(targetUrl, baseUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (shouldEnableRefresh) {
                // pull to refresh stays off on map pages
                boolean enablePullRefresh = true;
                for (String host: mapsHosts) {
                    if (url.toLowerCase().contains(host.toLowerCase())) {
                        enablePullRefresh = false;
                        break;
                    }
                }
                swipeContainer.setEnabled(enablePullRefresh);
            } else {
                swipeContainer.setEnabled(true);
                shouldEnableRefresh = true;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only this flag changes; the next onPageFinished reads it.
            shouldEnableRefresh = false;
            super.onReceivedError(view, request, error);
        }
    }
}
