/*
 * Runs a referral sharing screen. On start it asks for a link for this app's own package, and the
 * result fills the link text. The grid lists share apps taken from the remote config set plus
 * default SMS, Gmail, email and a "more ways" tile; tapping one asks for a link for that package.
 * sendReferral takes the link from BranchManager or from UrlShortener, and the answer comes back
 * through onUrlStored or onShortUrlReady into handleShareResult, which builds an intent for that
 * app and tracks the share. The listeners are registered in onCreate and cleared in onDestroy, so
 * callbacks reach this fragment only in between.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.UrlShortener;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.offers.ShareOptionsAdapter;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.customviews.ExpandableGridView;
import com.meltario.freewaysdk.android.OperatorType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReferralShareFragment extends ConfiguredFragment  implements UrlShortener.ShortUrlListener, BranchManager.UrlListener {
    /**
     * These package names are used two ways: to build grid entries and to pick the intent branch
     * in shareToTarget, where they are compared without regard to case.
     */
    public static String whatsAppPackage = "com.whatsapp";
    public static String facebookPackage = "com.facebook.katana";
    public static String bbmPackage = "com.bbm";
    public static String gmailPackage = "com.google.android.gm";
    public static String emailPackage = "com.android.email";
    public static String twitterPackage = "com.twitter.android";
    /**
     * Filled in by buildPackageList when the system reports a default SMS app; shareToTarget
     * compares against it to choose the SMS branch.
     */
    public static String defaultSmsPackage = "";
    /**
     * A marker rather than an installed package: resolveShareTargets turns it into the "more ways"
     * tile without a PackageManager lookup.
     */
    public static String moreWaysPackage = "com.others.moreways.android";

    private ProgressBar progressBar;
    private View rootView;
    private ScrollView scrollView;
    private ImageButton backButton;
    private RelativeLayout linkIconContainer;
    private TextView offerRewardText;
    private TextView keepSharingText;
    private TextView shareLinkDescText;
    private TextView shareWithText;
    private TextView copyLinkText;
    /**
     * Package-private so ShareClickListener can copy the link text and ShareItemClickListener can
     * read items from the grid.
     */
    TextView linkText;
    ExpandableGridView shareGrid;

    private String packageName;
    /**
     * Also read by ShareItemClickListener, which sends it as the label when the "more ways" tile
     * is tapped.
     */
    String appName;
    private List<String> packageList;
    private BranchManager referralService;
    private UrlShortener urlShortener;
    private ConfigParams remoteConfig;
    /**
     * Set in onPause and cleared only once the grid has an adapter, so onResume rebuilds the grid
     * after every pause.
     */
    private boolean needsRefresh;

    /**
     * Both listeners hold this fragment and dispatch back into it: by view id for clicks, by grid
     * position for items.
     */
    private View.OnClickListener clickListener = new ShareClickListener(this);
    private AdapterView.OnItemClickListener itemClickListener = new ShareItemClickListener(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment as the listener on both link sources; onDestroy clears them so
        // late results are not delivered here.
        referralService = Injector.get(BranchManager.class);
        remoteConfig = Injector.get(ConfigParams.class);
        urlShortener = Injector.get(UrlShortener.class);

        referralService.setUrlListener(this);
        urlShortener.setListener(this);

        // This app's own package. onStart requests a link for it, and handleShareResult recognises
        // it by comparing with the activity's package name.
        packageName = this.getActivity().getApplicationContext().getPackageName();
        appName = AppUtils.getAppName(this.getActivity(), packageName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        referralService.clearUrlListener();
        urlShortener.clearListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout_ attributes on the layout's root are not
        // applied against the container.
        rootView = inflater.inflate(R.layout.fragment_friend_invite_share, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must run first: applyTypefaces, populateShareGrid and the text setters all use
        // the fields it fills from rootView.
        bindViews();
        applyTypefaces();

        // The package list must exist before populateShareGrid, which does nothing while
        // packageList is null or empty.
        buildPackageList(remoteConfig.getParamSet(ConfigParams.ParamKey.appPackagesForInvite));
        offerRewardText.setText(AppUtils.getStringResource(R.string.back));
        populateShareGrid();
    }

    private void populateShareGrid() {
        if (packageList != null && packageList.size()>0) {
            ArrayList<ShareTarget> targets = resolveShareTargets(packageList);
            ShareOptionsAdapter adapter = new ShareOptionsAdapter(targets, getActivity());
            shareGrid.setAdapter(adapter);
            shareGrid.setExpanded(true);
            // The listener consumes only MOVE events, so the grid does not handle drags itself,
            // while taps still reach item clicks.
            shareGrid.setOnTouchListener(new MoveConsumingTouchListener(this));
            shareGrid.setOnItemClickListener(itemClickListener);
            needsRefresh = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from a share app, so a fresh link for this app
        // is requested each time; the progress bar stays visible until handleShareResult hides it.
        sendReferral(packageName, appName);
        updateMessageText();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the grid as stale; onResume re-resolves the same packageList, so apps installed,
        // removed or disabled while paused are reflected.
        needsRefresh = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            populateShareGrid();
        }
    }

    /**
     * Shows the progress bar, then chooses the source. BranchManager (source "sharing") is used
     * only when not in parallel space and the operator type name equals NON_SPONSORED, ignoring
     * case. Otherwise UrlShortener (source "freeway_referral") is used. Both get the same
     * referralMsgId.
     */
    final void sendReferral(String packageName, String appName) {
        progressBar.setVisibility(View.VISIBLE);
        if (!AppUtils.isRunningInParallelSpace() && AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())) {
            referralService.handleLinkRequest(packageName, appName, FreewayTypes.ShareSource.sharing, remoteConfig.getParam(ConfigParams.ParamKey.referralMsgId));
        }
        else {
            urlShortener.shortenInviteUrl(packageName, appName, FreewayTypes.ShareSource.freeway_referral, remoteConfig.getParam(ConfigParams.ParamKey.referralMsgId));
        }
    }

    /**
     * The default depends on whether arguments exist. With no arguments, mDisableSharing stays
     * false and the credits text may show. With arguments that lack "key_keep_sharing", it becomes
     * true and the keep-sharing text shows.
     */
    private void updateMessageText() {
        Bundle bundle = getArguments();
        boolean mDisableSharing = false;
        if (bundle != null) {
            mDisableSharing = bundle.getBoolean("key_keep_sharing", true);
        }
        offerRewardText.setText(AppUtils.getStringResource(R.string.back));
        if (mDisableSharing) {
            keepSharingText.setText(AppUtils.getStringResource(R.string.keep_sharing_text));
            shareLinkDescText.setText(R.string.share_this_link_short_text);
        } else {
            if (!AppUtils.isRunningInParallelSpace() && AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name())) {
                // creditsPerUser is referringCredits followed by the space and mb resources, while
                // str is referredCredits joined to the mb resource with no space resource between;
                // both fill the format string in that order.
                StringBuilder sb = new StringBuilder();
                sb.append(remoteConfig.getParam(ConfigParams.ParamKey.referringCredits));
                sb.append(AppUtils.getStringResource(R.string.space));
                sb.append(AppUtils.getStringResource(R.string.mb));
                String creditsPerUser = sb.toString();
                String str = remoteConfig.getParam(ConfigParams.ParamKey.referredCredits) + AppUtils.getStringResource(R.string.mb);
                String message = String.format(AppUtils.getStringResource(R.string.share_this_link_desc_text), creditsPerUser, str);
                shareLinkDescText.setText(message);
            } else {
                shareLinkDescText.setText(R.string.share_this_link_short_text);
            }
            keepSharingText.setText(AppUtils.getStringResource(R.string.you_are_all_set_text));
        }
    }

    /**
     * Requires rootView from onCreateView. The back button and link container share one click
     * listener that tells them apart by id.
     */
    private void bindViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
        backButton = (ImageButton) rootView.findViewById(R.id.back_btn);
        offerRewardText = (TextView) rootView.findViewById(R.id.offer_reward_txt);
        shareGrid = (ExpandableGridView) rootView.findViewById(R.id.gridview);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
        keepSharingText = (TextView) rootView.findViewById(R.id.you_are_all_set_tv);
        shareLinkDescText = (TextView) rootView.findViewById(R.id.share_this_link_desc_tv);
        shareWithText = (TextView) rootView.findViewById(R.id.share_with_tv);
        copyLinkText = (TextView) rootView.findViewById(R.id.copy_link_tv);
        linkText = (TextView) rootView.findViewById(R.id.link_text);
        linkIconContainer = (RelativeLayout) rootView.findViewById(R.id.link_icon_container);

        backButton.setOnClickListener(clickListener);
        linkIconContainer.setOnClickListener(clickListener);
    }

    private void applyTypefaces() {
        offerRewardText.setTypeface(Fonts.fontLight);
        keepSharingText.setTypeface(Fonts.fontMedium);
        shareLinkDescText.setTypeface(Fonts.fontLight);
        shareWithText.setTypeface(Fonts.fontMedium);
        copyLinkText.setTypeface(Fonts.fontMedium);
        linkText.setTypeface(Fonts.fontLight);
    }

    /**
     * Order is the config set in its iteration order, then default SMS, Gmail and email if not
     * already present, then the "more ways" marker, which is always last. For example, config
     * {com.whatsapp, com.google.android.gm} with no default SMS app gives [com.whatsapp,
     * com.google.android.gm, com.android.email, com.others.moreways.android]. A null or empty set
     * leaves only the extras.
     */
    private void buildPackageList(Set<String> inputSet) {
        packageList = new ArrayList<>();
        if (inputSet != null && inputSet.size()>0) {
            packageList.addAll(inputSet);
        }
        // getDefaultSmsPackage returns null below KitKat; TextUtils.isEmpty treats null as empty,
        // so the SMS entry is skipped then.
        String pkg = getDefaultSmsPackage();
        if (!TextUtils.isEmpty(pkg)) {
            if (!packageList.contains(pkg)) packageList.add(pkg);
            defaultSmsPackage = pkg;
        }
        if (!TextUtils.isEmpty(gmailPackage) && !packageList.contains(gmailPackage)) packageList.add(gmailPackage);
        if (!TextUtils.isEmpty(emailPackage) && !packageList.contains(emailPackage)) packageList.add(emailPackage);
        packageList.add(moreWaysPackage);
    }

    /**
     * Keeps input order. Each entry is trimmed, empty ones are skipped, and the marker gets a
     * built-in label and icon. Any other package becomes a target only if PackageManager finds it
     * installed and enabled; its label and icon come from PackageManager. Packages that are not
     * found are logged and left out.
     */
    private ArrayList<ShareTarget> resolveShareTargets(List<String> inputList) {
        ArrayList<ShareTarget> targetList = new ArrayList<>();
        PackageManager packageManager = this.getActivity().getPackageManager();
        for (int i=0; i<inputList.size(); i++) {
            String pkg = inputList.get(i);
            if (!TextUtils.isEmpty(pkg)) {
                pkg = pkg.trim();
                if (moreWaysPackage.equalsIgnoreCase(pkg)) {
                    ShareTarget shareTarget = new ShareTarget();
                    shareTarget.setPackageName(pkg);
                    shareTarget.setLabel(AppUtils.getStringResource(R.string.more_ways_to_share_text));
                    shareTarget.setIcon(this.getActivity().getResources().getDrawable(R.drawable.more_button));
                    targetList.add(shareTarget);
                } else if (packageManager != null) {
                    try {
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg, 0);
                        if (appInfo != null && appInfo.enabled) {
                            ShareTarget shareTarget = new ShareTarget();
                            shareTarget.setPackageName(pkg);
                            String label = appInfo.loadLabel(packageManager).toString();
                            shareTarget.setLabel(label);
                            shareTarget.setIcon(packageManager.getApplicationIcon(pkg));
                            targetList.add(shareTarget);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        //package not found - skip and go on
                        e.printStackTrace();
                    }
                }
            }
        }
        return targetList;
    }

    /**
     * Hides the progress bar first. A result for this app's own package (the onStart request) only
     * fills the link text. Any other package is shared to that app and tracked under the given
     * label.
     */
    final void handleShareResult(String callerPackage, String label, String url) {
        progressBar.setVisibility(View.GONE);
        if (callerPackage.equalsIgnoreCase(this.getActivity().getPackageName())) {
            //put the url in the text view
            linkText.setText(url);
        }
        else {
            shareToTarget(callerPackage, url);
            trackShareLink(label);
        }
    }

    @Override
    public void onUrlStored(String callerPackage, String label, String url) {
        // Calls straight through on the current thread, unlike onShortUrlReady, which posts to the
        // UI thread first.
        handleShareResult(callerPackage, label, url);
    }

    /**
     * Posts onto the UI thread of BaseFreewayApplicationLib.currentActivity; the label and short
     * URL travel in ShareResultRunnable's link and text fields respectively.
     */
    @Override
    public void onShortUrlReady(String callerPackage, String label, String shortUrl) {
        //run back on ui thread
        BaseFreewayApplicationLib.currentActivity.runOnUiThread(new ShareResultRunnable(this, callerPackage, label, shortUrl));
    }

    /**
     * Fetches the tracker on each call and records SHARE_REFERAL_LINK with a single "via"
     * property, which is the target label or, from ShareClickListener, this app's label.
     */
    void trackShareLink(String via) {
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        Map<String, Object> props = new HashMap<>();
        props.put(MetricsTracker.EventParam.via.toString(), via);
        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.SHARE_REFERAL_LINK, props);
    }

    /**
     * Dispatches on the package name, ignoring case; a null package does nothing. The default
     * message is referralOtherMessage, which the email branches replace with the formatted email
     * body. defaultSmsPackage is checked only after the named apps.
     */
    private void shareToTarget(String pkg, String url) {
        if (pkg != null) {
            String message = remoteConfig.getParam(ConfigParams.ParamKey.referralOtherMessage);
            // Text is the message, a newline, then the URL, sent straight to the WhatsApp package
            // with no activity lookup.
            if (pkg.equalsIgnoreCase(whatsAppPackage)) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
                shareIntent.setType("text/plain");
                shareIntent.setPackage(whatsAppPackage);
                launchIntent(shareIntent);
            }
            else if (pkg.equalsIgnoreCase(gmailPackage)) {
                // The email body is a format string that gets referredCredits plus the mb resource
                // as its single argument. The intent is pinned to a matching activity when
                // findShareActivity finds one, and to the package alone otherwise.
                message = remoteConfig.getParam(ConfigParams.ParamKey.referralEmailBody);
                String credits = remoteConfig.getParam(ConfigParams.ParamKey.referredCredits) + AppUtils.getStringResource(R.string.mb);
                String emailBody = String.format(message, credits);

                Intent gmailIntent = new Intent(Intent.ACTION_SEND);
                gmailIntent.setType("text/plain");
                gmailIntent.putExtra(Intent.EXTRA_SUBJECT, remoteConfig.getParam(ConfigParams.ParamKey.referralEmailSubject));
                gmailIntent.putExtra(Intent.EXTRA_TEXT, emailBody + "\n" + url);
                gmailIntent.setPackage(gmailPackage);
                String targetActivity = findShareActivity(gmailIntent);
                if (!TextUtils.isEmpty(targetActivity)) {
                    gmailIntent.setClassName(gmailPackage, targetActivity);
                }
                launchIntent(gmailIntent);
            }
            else if (pkg.equalsIgnoreCase(emailPackage)) {
                // Same steps as the Gmail branch, aimed at the stock email package.
                message = remoteConfig.getParam(ConfigParams.ParamKey.referralEmailBody);
                String credits = remoteConfig.getParam(ConfigParams.ParamKey.referredCredits) + AppUtils.getStringResource(R.string.mb);
                String emailBody = String.format(message, credits);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, remoteConfig.getParam(ConfigParams.ParamKey.referralEmailSubject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody + "\n" + url);
                emailIntent.setPackage(emailPackage);
                String targetActivity = findShareActivity(emailIntent);
                if (!TextUtils.isEmpty(targetActivity)) {
                    emailIntent.setClassName(emailPackage, targetActivity);
                }
                launchIntent(emailIntent);
            }
            else if (pkg.equalsIgnoreCase(facebookPackage)) {
                // Sends only the URL, with no message. The web sharer fallback runs only if a step
                // inside this try throws; launchIntent handles its own launch failures with a
                // toast.
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                    shareIntent.setPackage(facebookPackage);

                    String targetActivity = findShareActivity(shareIntent);
                    if (!TextUtils.isEmpty(targetActivity)) {
                        shareIntent.setClassName(facebookPackage, targetActivity);
                    }

                    launchIntent(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    String shareLink = "https://www.facebook.com/sharer/sharer.php?u=" + url;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareLink));
                    launchIntent(intent);
                }
            }
            else if (pkg.equalsIgnoreCase(twitterPackage)) {
                // The Play Store URL is the value used if encoding throws. Otherwise message and
                // URL are URL-encoded as UTF-8; for example, "Join now" becomes "Join+now". Among
                // the activities that can view the link, the last one whose lowercased package
                // starts with the Twitter package is pinned. With none, the intent stays open to
                // any viewer, such as a browser.
                String tweetLink = remoteConfig.getPlayStoreUrl();
                try {
                    tweetLink = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                            URLEncoder.encode(message, "UTF-8"), URLEncoder.encode(url, "UTF-8"));
                }
                catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                Intent twitter = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetLink));
                List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(twitter, 0);
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith(twitterPackage))
                        twitter.setPackage(info.activityInfo.packageName);
                }
                launchIntent(twitter);
            }
            else if (pkg.equalsIgnoreCase(bbmPackage)) {
                // Same shape as the WhatsApp branch: message, newline, URL, sent to the BBM
                // package.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
                shareIntent.setType("text/plain");
                shareIntent.setPackage(bbmPackage);
                launchIntent(shareIntent);
            }
            else if (pkg.equalsIgnoreCase(defaultSmsPackage)) {
                // Not pinned to defaultSmsPackage; the system picks the handler for smsto:, and
                // the text goes in the "sms_body" extra.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.setData(Uri.parse("smsto:"));
                smsIntent.putExtra("sms_body", message + "\n" + url);
                launchIntent(smsIntent);
            }
            else {
                //default share intent
                Intent shareIntent = new Intent();
                // Reached by the "more ways" marker and by any package none of the branches above
                // match. It calls startActivity directly, so there is no resolve check or toast
                // here.
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
                shareIntent.setType("text/plain");
                Intent chooser = Intent.createChooser(shareIntent, AppUtils.getStringResource(R.string.more_ways_to_share_text));
                startActivity(chooser);
            }
        }
    }

    /**
     * Looks up activities for the intent and returns the first one whose package equals the
     * intent's package exactly and whose name is non-empty. If only empty or null names match, it
     * returns the last such name. With no match it returns null; callers then leave the intent
     * pinned only to the package.
     */
    private String findShareActivity(Intent intent) {
        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        String targetActivity = null;
        for (ResolveInfo match : matches) {
            if (match.activityInfo.packageName.equals(intent.getPackage())) {
                targetActivity = match.activityInfo.name;
                if (targetActivity != null && !targetActivity.isEmpty()) {
                    break;
                }
            }
        }
        return targetActivity;
    }

    /**
     * Returns null below KitKat, where the system has no default SMS app API.
     */
    private String getDefaultSmsPackage() {
        String pkg = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pkg = Telephony.Sms.getDefaultSmsPackage(this.getActivity());
        }
        return pkg;
    }

    /**
     * Checks that some activity resolves before launching. No match, ActivityNotFoundException and
     * any other launch exception all end in the same short "can not launch" toast.
     */
    private void launchIntent(Intent targetIntent) {
        if (targetIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            try {
                startActivity(targetIntent);
            }
            catch (ActivityNotFoundException ex) {
                AppUtils.showToast(AppUtils.getStringResource(R.string.can_not_launch), Toast.LENGTH_SHORT, false);
            } catch (Exception e) {
                AppUtils.showToast(AppUtils.getStringResource(R.string.can_not_launch), Toast.LENGTH_SHORT, false);
            }
        }
        else {
            AppUtils.showToast(AppUtils.getStringResource(R.string.can_not_launch), Toast.LENGTH_SHORT, false);
        }
    }



    /**
     * One grid entry. Label and package name start empty and are package-private, so
     * ShareItemClickListener reads them directly; the icon stays null until set.
     */
    public static class ShareTarget {
        private Drawable icon;
        String label = "";
        String packageName   = "";

        public void setPackageName(String pkg) {    packageName = pkg;  }

        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable drawable) {
            icon = drawable;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

}
