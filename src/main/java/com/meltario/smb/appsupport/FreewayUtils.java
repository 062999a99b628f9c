/*
 * Groups static helpers for the app's sponsored-data features. It launches an installed app, or
 * opens its store listing with a campaign referrer, and checks installed packages, location
 * providers and the timer service. It also persists per-package install times as JSON in
 * PreferenceStore, builds the struck-through price text and the sponsored toast, and reports
 * sponsored web events to MetricsTracker. Static state such as the campaign map, package names,
 * uid and name maps, flags and connection type is filled and read through setters and getters.
 * Install-time helpers all share one preference entry holding a JSON object keyed by package name.
 */
package com.meltario.smb.appsupport;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.events.TrackingOptions;
import com.meltario.freeway.android.R;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FreewayUtils {

    private static  final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "Utility");
    private static boolean overpass, sponsorDataEnabled;
    private static List<CatalogData.AppInfo> campaignList = new ArrayList<>();
    /**
     * This map is reached only through getInstallTimes and setInstallTimes. The install-time
     * helpers below persist to PreferenceStore and never touch it.
     */
    private static Map<String, Long> appInstallTimes = new HashMap<>();
    private static List<String> appPackageNames = new ArrayList<>();
    private static Map<Integer, Integer> uidMap = new HashMap<>();
    private static boolean loaded;
    private static Map<Integer,CatalogData.AppInfo> campaignMap = new HashMap<>();
    private static Map<Integer, String> nameMap = new HashMap<>();
    private static int connectionType;

    public static Map<String, Long> getInstallTimes() {
        return appInstallTimes;
    }

    public static void setInstallTimes(Map<String, Long> installTimes) {
        FreewayUtils.appInstallTimes = installTimes;
    }

    /**
     * Each provider is queried in its own try block, so an exception from one counts that provider
     * as off without skipping the other. The result is true if either GPS or network location is
     * on.
     */
    public static boolean isLocationEnabled(Activity activity) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return (gps_enabled || network_enabled);
    }

    /**
     * An installed package is launched, or its system settings page is opened if it is disabled.
     * Otherwise the store listing is opened, carrying a referrer only when isSponsored is true.
     */
    public static void openAppOrStore(String campaignPackageName, Context appContext, boolean isSponsored, String campaignName, String userId) {

        if (isPackageInstalled(campaignPackageName, appContext)) {
            PackageManager pm = appContext.getPackageManager();

            try{
                Intent intent;
                // Launch the app, or open its settings page if it is disabled
                if (pm.getApplicationInfo(campaignPackageName, PackageManager.GET_ACTIVITIES).enabled) {
                    intent = appContext.getPackageManager().getLaunchIntentForPackage(campaignPackageName);
                    // getLaunchIntentForPackage returns null for packages without a launcher
                    // activity, so a bare ACTION_MAIN intent restricted to the package is used
                    // instead.
                    if (intent == null ){
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setPackage(campaignPackageName);
                    }
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + campaignPackageName));
                }
                if (intent != null && appContext != null) {
                    // NEW_TASK is required to start an activity from a non-activity context such
                    // as the application context. CLEAR_TASK makes the target start in a fresh
                    // task instead of resuming an existing one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    appContext.startActivity(intent);
                } else {
                    AppUtils.showToastResId(R.string.can_not_launch , Toast.LENGTH_SHORT, false);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // A package removed between the install check and this lookup, or a failed start,
                // ends here with only a stack trace and no toast.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String playStoreUrl = "";
            String referrerParam = "";
            // Example: campaignName "Spring Sale" and userId "42" give
            // utm_source=FREEWAY&utm_campaign=Spring%20Sale&utm_userid=42 before the whole string
            // is encoded below. The userId is appended without encoding at this step.
            if (isSponsored) {
                referrerParam = "utm_source=FREEWAY";
                if (!TextUtils.isEmpty(campaignName))
                    referrerParam += "&utm_campaign=" + Uri.encode(campaignName);
                if (!TextUtils.isEmpty(userId))
                    referrerParam += "&utm_userid=" + userId;
                try {
                    // The parameters are encoded as one value, so their & and = characters stay
                    // inside the referrer instead of becoming separate store URL parameters. If
                    // UTF-8 encoding fails, the referrer is dropped entirely.
                    String referrer = "&referrer=" + URLEncoder.encode(referrerParam, "UTF-8");
                    referrerParam = referrer;
                } catch (UnsupportedEncodingException e) {
                    referrerParam = "";
                    e.printStackTrace();
                }
            }

            // Prefer the Play Store app, fall back to the web store
            try {
                playStoreUrl = "market://details?id=" + campaignPackageName + referrerParam;
                appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (android.content.ActivityNotFoundException anfe) {
                playStoreUrl = "https://play.google.com/store/apps/details?id=" + campaignPackageName + referrerParam;
                appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            FileLogger.logInfo(logTag  , "market App Link: " + playStoreUrl);
            }

        // Runs on every path that returns normally, including after the launch errors caught
        // above.
        AppSettings.lastMessage = "";
    }

    /**
     * Any exception from the lookup, not only NameNotFoundException, is reported as not installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        boolean found = true;
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        catch (Exception e){
            found = false;
        }
        return found;
    }

    public static boolean isTimerServiceRunning(Context context) {
        boolean isInstalled = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Both the service class name and the owning uid must match, so the same class running
            // under another uid is not counted. The scan stops at the first match.
            if (FreewayManageTimerService.class.getName().equals(service.service.getClassName()) && service.uid == AppUtils.getAppUid(context.getPackageName())) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }

    public static void setOverpass(boolean isOverpass) {
        overpass = isOverpass;
    }

    public static boolean isOverpass() {
        return overpass;
    }
    public static void setSponsorDataEnabled(boolean sponsorEnabled) {
        sponsorDataEnabled = sponsorEnabled;
    }

    public static void setUidMap(Map<Integer, Integer> uidMap) {
        FreewayUtils.uidMap = uidMap;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean isLoaded) {
        loaded = isLoaded;
    }

    public static void setCampaignMap(Map<Integer,CatalogData.AppInfo> campaignMap) {
        FreewayUtils.campaignMap = campaignMap;
    }

    public static Map<Integer, CatalogData.AppInfo> getCampaignMap() {
        return campaignMap;
    }

    public static  List<String> getAppPackageNames() {
        return appPackageNames;
    }

    public static void setAppPackageNames(List<String> appPackageNames) {
        FreewayUtils.appPackageNames = appPackageNames;
    }

    public static int getAppUid(Context context) {
        // Returns the uid of the calling app's own package, or 0 if the lookup fails.
        int uid = 0;
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            uid = info.uid;
        } catch (PackageManager.NameNotFoundException ex) {
            FileLogger.logError(logTag , "Package Name Not Found.");
        }
        return uid;
    }

    /**
     * After this call, getInstallTimes, getCampaignMap and getAppPackageNames return null until a
     * setter supplies new collections. Flags, connection type and the name map keep their values.
     */
    public static void reset() {
        appPackageNames = null;
        campaignMap = null;
        uidMap = null;
        appInstallTimes = null;
    }

    public static int getConnectionType() {
        return connectionType;
    }

    public static void setConnectionType(int connectionType) {
        FreewayUtils.connectionType = connectionType;
    }

    public static void setViewEnabled(View view, boolean enabled) {
        if (view != null)
            view.setEnabled(enabled);
    }

    public static void setNameMap(Map<Integer,String> nameMap) { FreewayUtils.nameMap = nameMap; }

    public static void storeInstallTime(String packageName, PreferenceStore preferenceStore, long installtime) {
        // The stored value is one JSON object keyed by package name, e.g.
        // {"com.example.app":{"installtime":5000}}. Other packages and any other keys in this
        // package's object are kept, and only installtime is overwritten. If the stored text is
        // not valid JSON, the exception is printed and nothing is written.
        String appJsonStr = preferenceStore.getString(PreferenceStore.PreferenceKey.APPS_INSTALLATION_TIME,true);
        JSONObject jsonObject;
        try {
            if (TextUtils.isEmpty(appJsonStr))
                jsonObject = new JSONObject();
            else
                jsonObject = new JSONObject(appJsonStr);

            JSONObject appObject = jsonObject.optJSONObject(packageName);
            if (appObject == null) {
                appObject = new JSONObject();
            }
            appObject.put("installtime", installtime);
            jsonObject.put(packageName, appObject);
            preferenceStore.putString(PreferenceStore.PreferenceKey.APPS_INSTALLATION_TIME, jsonObject.toString(),true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static long getInstallTime(String packageName, PreferenceStore preferenceStore) {
        String appJsonStr = preferenceStore.getString(PreferenceStore.PreferenceKey.APPS_INSTALLATION_TIME,true);
        // 0 doubles as the no-data value. It is returned for an empty preference, an unknown
        // package, a missing installtime key or unparsable JSON.
        long installTime = 0;
        if (!TextUtils.isEmpty(appJsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(appJsonStr);
                JSONObject appObject = jsonObject.optJSONObject(packageName);
                if (appObject != null)
                    installTime = appObject.optLong("installtime", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return installTime;
    }

    public static long getTimeSinceInstall(String campaignPackageName, PreferenceStore preferenceStore) {
        long totalTimeInstalled = 0;
        long installTime = getInstallTime(campaignPackageName, preferenceStore);
        // Example: installed at 5000 ms and now at 8000 ms gives 3000. A stored time later than
        // now gives a negative difference, which is clamped to 0.
        if (installTime > 0) {
            long currentTime = System.currentTimeMillis();
            totalTimeInstalled = currentTime - installTime;
            if (totalTimeInstalled <= 0) {
                totalTimeInstalled = 0;
            }
        }
        return totalTimeInstalled;
    }

    public static void clearInstallTime(String packageName, PreferenceStore preferenceStore) {
        String appJsonStr = preferenceStore.getString(PreferenceStore.PreferenceKey.APPS_INSTALLATION_TIME,true);
        if (!TextUtils.isEmpty(appJsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(appJsonStr);
                // isNull is true both for a missing key and for a JSON null, so the preference is
                // rewritten only when there is an entry to remove.
                if ((jsonObject != null) && (!jsonObject.isNull(packageName))) {
                    jsonObject.remove(packageName);
                    preferenceStore.putString(PreferenceStore.PreferenceKey.APPS_INSTALLATION_TIME, jsonObject.toString(),true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static Spannable buildStrikedPriceText(String oldPrice, String currency, String suffixText) {
        Spannable outputText;
        // Any empty argument yields an empty Spannable rather than partial text.
        if (TextUtils.isEmpty(oldPrice) || TextUtils.isEmpty(currency) || TextUtils.isEmpty(suffixText)) {
            outputText = new SpannableString("");
        } else {
            String displayText = AppUtils.concatCurrency(oldPrice, currency) + " " + suffixText;
            outputText = new SpannableString(displayText);
            // Colour and strike through the price part, leaving the suffix untouched
            outputText.setSpan(new ForegroundColorSpan(AppUtils.getColorValue(R.color.promotional_text_color)), 0, displayText.lastIndexOf(suffixText) - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            outputText.setSpan(new StrikethroughSpan(), 0, displayText.lastIndexOf(suffixText) - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return outputText;
    }

    public static void showSponsoredToast(Context context, String campaignName, boolean isOverpass){
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, since the toast's own window hosts the layout.
        View layout = li.inflate(R.layout.sponsored_data_custom_toast, null, false);

        TextView freeSponsoredTv = (TextView) layout.findViewById(R.id.free_sponsored_data_text);
        ImageView imageView = (ImageView) layout.findViewById(R.id.notification_image);
        if (isOverpass) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.white_freeway_overpass));
            freeSponsoredTv.setText(AppUtils.getStringResource(R.string.overpass_data_text));
        }else {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.logo_freeway_notification));
            freeSponsoredTv.setText(AppUtils.getStringResource(R.string.free_sponsor_data_text));
        }
        // A non-empty campaignName replaces the text chosen above with the formatted
        // sponsored-name string, in the overpass case too. The image chosen above is kept.
        if (!TextUtils.isEmpty(campaignName)) {
            TextView appNameTextView = (TextView) layout.findViewById(R.id.free_sponsored_data_text);
            String freeSponsoredText = String.format(context.getString(R.string.free_sponsor_data_with_sponsored_name_text), campaignName);
            appNameTextView.setText(freeSponsoredText);
        }
        Toast customToast = new Toast(context);
        customToast.setDuration(Toast.LENGTH_LONG);
        customToast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        customToast.setView(layout);
        customToast.show();
    }

    public static void reportSponsoredWebEvent(int campaignId, String type, String title, String url){
        Map<String,Object> parameterMap = new HashMap<String,Object>();
        // A zero id is stored as the string "0", while other ids stay Integer, so the value's type
        // depends on the id.
        parameterMap.put(MetricsTracker.EventParam.campaignId.toString(), campaignId == 0 ? "0" : campaignId);
        parameterMap.put(MetricsTracker.EventParam.type.toString(), type);
        if (!TextUtils.isEmpty(title))
            parameterMap.put(MetricsTracker.EventParam.name.toString(),title);
        parameterMap.put(MetricsTracker.EventParam.url.toString(), url);
        // The event goes to all providers. The title is added only when non-empty, while type and
        // url are put even when null.
        Injector.get(MetricsTracker.class).trackEventInternal(MetricsTracker.EventType.SPONSORED_WEB, parameterMap, TrackingOptions.Provider.All);
    }
}
