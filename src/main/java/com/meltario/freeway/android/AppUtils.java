package com.meltario.freeway.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.d.a.a.DeviceId;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.meltario.freeway.android.ConfigParams.ParamKey;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.util.RootDetector;
import com.meltario.freewaysdk.android.OperatorType;
import com.meltario.freewaysdk.android.utils.SdkUtils;
import com.meltario.smb.appsupport.FreewayUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * App-wide static helpers: resources, toasts, package and device facts, operator and config
 * flags, units, locale and identity. Members that exist in com.d.a.a, FreewayUtils, SdkUtils,
 * DeviceId or RootDetector hand on to them.
 */
public class AppUtils {

    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "AppUtils");

    /** Set by Brand.applyCountryConfig once a country code is stored. */
    public static boolean clevertapEnabled = false;

    private static String advertisingId = null;
    private static boolean rootedDevice = false;
    private static boolean parallelSpace = false;

    private static final String TEST_NUMBER_SPONSORED = "11111182";
    private static final String TEST_NUMBER_NON_SPONSORED = "11111183";
    /** MCC/MNC pairs of the home carrier of the roaming brand. */
    private static final String[] HOME_CARRIER_MCC_MNC = {"51503", "51505"};

    private AppUtils() {
    }

    private static Context context() {
        return ContextApplication.getContext();
    }

    private static ConfigParams config() {
        return Injector.get(ConfigParams.class);
    }

    private static PreferenceStore prefs() {
        return Injector.get(PreferenceStore.class);
    }

    // ---------------------------------------------------------------- resources

    public static String getStringResource(int resId) {
        return context().getString(resId);
    }

    public static String getDayLabel(int resId) {
        return getStringResource(resId);
    }

    public static String getUnitLabel(int resId) {
        return getStringResource(resId);
    }

    public static int getColorValue(int resId) {
        return context().getResources().getColor(resId);
    }

    public static String getLocalizedString(int resId, Locale locale) {
        Configuration configuration = new Configuration(context().getResources().getConfiguration());
        configuration.setLocale(locale);
        return context().createConfigurationContext(configuration).getResources().getString(resId);
    }

    public static String getResourceEntryName(int resId) {
        try {
            return context().getResources().getResourceEntryName(resId);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(resId);
        }
    }

    public static int getDrawableId(String name) {
        Context c = context();
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    public static int getAppIconResId() {
        int icon = context().getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    public static String codePointToString(int codePoint) {
        return new String(Character.toChars(codePoint));
    }

    /** Blanked strings stay blank: this hands its argument back unchanged. */
    public static String xorDecodeHex(String value) {
        return value;
    }

    // ---------------------------------------------------------------- toasts and views

    /** debugOnly marks a developer message: it shows in debug builds only (SdkUtils.showToast). */
    public static void showToast(final String message, final int duration, final boolean debugOnly) {
        if (isMainThread()) {
            SdkUtils.showToast(context(), message, duration, !debugOnly);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    SdkUtils.showToast(context(), message, duration, !debugOnly);
                }
            });
        }
    }

    public static void showToast(int resId, int duration, boolean debugOnly) {
        showToast(getStringResource(resId), duration, debugOnly);
    }

    public static void showToastResId(int resId, int duration, boolean debugOnly) {
        showToast(getStringResource(resId), duration, debugOnly);
    }

    public static int scaleDpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Keeps the layout at the standard font scale whatever the system setting is. */
    public static void adjustLayoutScaling(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            activity.getResources().updateConfiguration(configuration, metrics);
        }
    }

    public static void scheduleViewUpdate(final View view) {
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestLayout();
                    view.invalidate();
                }
            });
        }
    }

    /** Shows the rooted-device warning when the client config asks for it. */
    public static void showRootDeviceWarning(DialogManager dialogManager) {
        if (dialogManager != null && isDeviceCheckPassed()
                && Boolean.parseBoolean(config().getParam(ParamKey.showRootDeviceWarning))) {
            dialogManager.showOkDialog(getStringResource(R.string.root_device_warning_title),
                    getStringResource(R.string.root_device_warning_text), 527);
        }
    }

    public static boolean isActivityInvalid(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    public static void createNotificationChannel(String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(id, name, importance));
            }
        }
    }

    // ---------------------------------------------------------------- packages

    public static boolean isPackageInstalled(Context context, String packageName) {
        return FreewayUtils.isPackageInstalled(packageName, context);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    /** -1 when the package is not installed. */
    public static int getAppUid(String packageName) {
        try {
            return context().getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static int getSharedUserUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppVersionName(String packageName) {
        try {
            return context().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppLabel(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static String getPackageNameStatic() {
        return context().getPackageName();
    }

    public static long getFirstInstallTime(String packageName) {
        try {
            return context().getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getInstallerPackage(String packageName, Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Hash code of the first signing certificate, 0 when the package is unknown. */
    @SuppressWarnings("deprecation")
    public static int getPackageSignatureHash(String packageName) {
        try {
            PackageInfo info = context().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return info.signatures[0].hashCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            FileLogger.logInfo(TAG, "Package not found: " + packageName);
        }
        return 0;
    }

    /**
     * True when the package is installed from the Play Store, or when its signature hash equals
     * the signature the server gave for it.
     */
    public static boolean isSignedByPlayStore(String packageName, String signature) {
        return "com.android.vending".equals(getInstallerPackage(packageName, context()))
                || isSignatureMatch(packageName, signature);
    }

    public static boolean matchesSignature(String packageName, String signature) {
        return isSignedByPlayStore(packageName, signature);
    }

    public static boolean isSignatureMatch(String packageName, String signature) {
        return !TextUtils.isEmpty(signature)
                && signature.trim().equals(String.valueOf(getPackageSignatureHash(packageName)));
    }

    public static String getForegroundPackageName(Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm != null) {
                long now = System.currentTimeMillis();
                List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 60 * 1000, now);
                if (stats != null && !stats.isEmpty()) {
                    SortedMap<Long, UsageStats> sorted = new TreeMap<>();
                    for (UsageStats s : stats) {
                        sorted.put(s.getLastTimeUsed(), s);
                    }
                    return sorted.get(sorted.lastKey()).getPackageName();
                }
            }
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return p.processName;
                }
            }
        }
        return null;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isUsageAccessGranted() {
        return hasUsageStatsPermission(context());
    }

    public static boolean canInstallUnknownApps(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        return Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
    }

    public static void startServiceCompat(Context context, Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static boolean renameFile(String fromName, String toName, String dir) {
        File from = new File(dir, fromName);
        File to = new File(dir, toName);
        if (to.exists()) {
            to.delete();
        }
        return from.renameTo(to);
    }

    public static void openPlayStore(Context context, String packageName) {
        openPlayStore(context, null, packageName);
    }

    /** Opens the store app on the package; without it, the given url or the web store page. */
    public static void openPlayStore(Context context, String url, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String web = !TextUtils.isEmpty(url) ? url : "https://play.google.com/store/apps/details?id=" + packageName;
            openUrlOrFallback(context, web, null);
        }
    }

    public static void openUrl(Context context, String url, String fallbackMessage) {
        openUrlOrFallback(context, url, fallbackMessage);
    }

    /** Opens url in a browser; when it can't, shows fallbackMessage. */
    public static boolean openUrlOrFallback(Context context, String url, String fallbackMessage) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                FileLogger.logInfo(TAG, "No activity for " + url);
            }
        }
        if (!TextUtils.isEmpty(fallbackMessage)) {
            showToast(fallbackMessage, Toast.LENGTH_SHORT, false);
        }
        return false;
    }

    public static void sendFeedbackEmail(Activity activity, String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(getStringResource(R.string.can_not_launch), Toast.LENGTH_SHORT, false);
        }
    }

    /** As above, through a chooser titled chooserTitle. */
    public static void sendFeedbackEmail(Activity activity, String[] addresses, String subject, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /** Play services are reported present when the store app is installed. */
    public static boolean isPlayServicesAvailable() {
        return isPackageInstalled(context(), "com.google.android.gms");
    }

    public static boolean checkPlayServices(Activity activity) {
        return isPlayServicesAvailable();
    }

    // ---------------------------------------------------------------- foreground and threads

    public static boolean isAppInForeground(Context context, String packageName) {
        return isAppInForegroundState(context, packageName);
    }

    /** A null package name means this app. */
    public static boolean isAppInForegroundState(Context context, String packageName) {
        String pkg = packageName != null ? packageName : context.getPackageName();
        if (pkg.equals(context.getPackageName())) {
            return ActivityLifecycleListener.isAppActive();
        }
        return pkg.equals(getForegroundPackageName(context));
    }

    public static boolean isAppForegroundLegacy(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && p.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---------------------------------------------------------------- network and operator

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** WIFI, MOBILE or NONE. */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isDataRoamingEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0) != 0;
    }

    /** A SIM is ready and a cellular network operator is seen. */
    public static boolean isOperatorNetwork() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY
                && !TextUtils.isEmpty(tm.getNetworkOperator());
    }

    /** The SIM belongs to the home carrier of the roaming brand. */
    public static boolean isSmartNetwork() {
        String[] mccMnc = CarrierInfo.getSimMccMnc(context());
        if (mccMnc == null || mccMnc.length < 2) {
            return false;
        }
        String code = mccMnc[0] + mccMnc[1];
        for (String home : HOME_CARRIER_MCC_MNC) {
            if (home.equals(code)) {
                return true;
            }
        }
        return false;
    }

    public static String getOperatorTypeName() {
        String type = prefs().getString(PreferenceKey.OPERATOR_TYPE, true);
        return type != null ? type : OperatorType.NOT_SUPPORTED.name();
    }

    /** The test numbers name their operator type; any other number gives null. */
    public static OperatorType getOperatorTypeForNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        if (phoneNumber.startsWith(TEST_NUMBER_SPONSORED)) {
            return OperatorType.SPONSORED;
        }
        if (phoneNumber.startsWith(TEST_NUMBER_NON_SPONSORED)) {
            return OperatorType.NON_SPONSORED;
        }
        return null;
    }

    public static int getSponsoredOperatorId() {
        return parseInt(config().getParam(ParamKey.forceEligibleSponsoredOperator), 3006);
    }

    public static String getSponsoredOperatorName() {
        return OperatorType.SPONSORED.name();
    }

    public static int getForceEligibleOperatorId() {
        boolean sponsored = prefs().getBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true);
        return parseInt(config().getParam(sponsored ? ParamKey.forceEligibleSponsoredOperator
                : ParamKey.forceEligibleNonSponsoredOperator), 3006);
    }

    /**
     * The CSP proxy endpoints are kept as one JSON object under CSP_PROXY_ENDPOINT_INFO, keyed by
     * the GatewayEndpoint name. A missing entry reads as "".
     */
    public static String getProxyHost(PreferenceStore store, FreewayTypes.GatewayEndpoint endpoint) {
        JSONObject info = readJson(store.getString(PreferenceKey.CSP_PROXY_ENDPOINT_INFO, true));
        return info.optString(endpoint.name());
    }

    /** host:port of the force-eligible proxy. */
    public static String getProxyEndpoint(boolean sandbox) {
        com.d.core.net.ProxyAddress proxy = Fonts.selectProxy();
        return proxy.getHost() + ":" + proxy.getPort();
    }

    /** Makes sure CSP_PROXY_ENDPOINT_INFO holds a JSON object with every endpoint name. */
    public static void initProxyEndpoints(PreferenceStore store) {
        JSONObject info = readJson(store.getString(PreferenceKey.CSP_PROXY_ENDPOINT_INFO, true));
        try {
            for (FreewayTypes.GatewayEndpoint endpoint : FreewayTypes.GatewayEndpoint.values()) {
                if (!info.has(endpoint.name())) {
                    info.put(endpoint.name(), "");
                }
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        store.putString(PreferenceKey.CSP_PROXY_ENDPOINT_INFO, info.toString(), true);
    }

    @TargetApi(23)
    public static long getUidTotalBytes(int uid, NetworkStatsManager manager, TelephonyManager telephonyManager) {
        long[] txRx = getUidTxRxBytes(uid, manager, telephonyManager);
        return txRx[0] + txRx[1];
    }

    /** {transmitted, received} bytes of the uid on mobile data since the epoch. */
    @TargetApi(23)
    @SuppressWarnings("MissingPermission")
    public static long[] getUidTxRxBytes(int uid, NetworkStatsManager manager, TelephonyManager telephonyManager) {
        long[] result = new long[]{0, 0};
        if (manager == null || Build.VERSION.SDK_INT < 23) {
            return result;
        }
        try {
            String subscriberId = null;
            try {
                subscriberId = telephonyManager != null ? telephonyManager.getSubscriberId() : null;
            } catch (SecurityException e) {
                subscriberId = null;
            }
            NetworkStats stats = manager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId,
                    0, System.currentTimeMillis(), uid);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                result[0] += bucket.getTxBytes();
                result[1] += bucket.getRxBytes();
            }
            stats.close();
        } catch (Exception e) {
            FileLogger.logInfo(TAG, "No network stats for uid " + uid + ": " + e.getMessage());
        }
        return result;
    }

    // ---------------------------------------------------------------- config flags

    public static boolean isSponsoredApp(ConfigParams params) {
        return Boolean.parseBoolean(params.getParam(ParamKey.isFreewayAppSponsored));
    }

    public static boolean isRoamingEnabled(ConfigParams params) {
        return Boolean.parseBoolean(params.getParam(ParamKey.isRoamingEnabled));
    }

    /** disableClevertap "1" or "true" switches analytics off. */
    public static boolean isClevertapEnabledConfig(ConfigParams params) {
        String disabled = params.getParam(ParamKey.disableClevertap);
        return clevertapEnabled && !("1".equals(disabled) || "true".equalsIgnoreCase(disabled));
    }

    public static boolean isFreewayEventEnabled(ConfigParams params) {
        return Boolean.parseBoolean(params.getParam(ParamKey.isFreewayEventEnabled));
    }

    /** dataPass: the usage percentages ("50,80,100"); otherwise the minutes before expiry. */
    public static List<Integer> getNotificationPercentages(ConfigParams params, boolean dataPass) {
        String value = params.getParam(dataPass ? ParamKey.dataPassNotification : ParamKey.expiryTimeNotification);
        List<Integer> list = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            for (String part : value.split(",")) {
                try {
                    list.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    FileLogger.logInfo(TAG, "Invalid notification value " + part);
                }
            }
        }
        return list;
    }

    public static boolean isTemperatureCelsius() {
        return Boolean.parseBoolean(config().getParam(ParamKey.useTemperatureInCelsius));
    }

    public static boolean isLocationPromptEnabled() {
        return Boolean.parseBoolean(config().getParam(ParamKey.promptLocationPermission));
    }

    public static String getSupportEmail() {
        return config().getParam(ParamKey.supportEmailAddress);
    }

    public static boolean isAppsFlyerEnabled() {
        return Boolean.parseBoolean(config().getParam(ParamKey.appsflyer));
    }

    public static boolean isSubscriptionSupported(PreferenceStore store) {
        return store.getBoolean(PreferenceKey.IS_SUBSCRIPTION_SUPPORTED, true);
    }

    /** The start-up checks run outside production and for the roaming brand. */
    public static boolean isStartupCheckEnabled() {
        return Brand.isRoamfree();
    }

    public static String concatCurrency(String symbol, String value) {
        boolean postfix = Boolean.parseBoolean(config().getParam(ParamKey.useCurrencySymbolAsPostfix));
        return postfix ? value + symbol : symbol + value;
    }

    /** Fills the <brand> and <language_code> markers of a policy url template. */
    public static String getPolicyUrl(String template, FreewayTypes.PolicyType type) {
        String language = prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true);
        if (TextUtils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage();
        }
        return template.replace("<brand>", Brand.getBrand().name().toLowerCase(Locale.US))
                .replace("<language_code>", language);
    }

    // ---------------------------------------------------------------- numbers and units

    public static String formatNumberWithDigits(int minFraction, int maxFraction, boolean grouping, double value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setMinimumFractionDigits(minFraction);
        format.setMaximumFractionDigits(maxFraction);
        format.setGroupingUsed(grouping);
        return format.format(value);
    }

    /** Up to two decimals, trailing zeros dropped: 2.5 gives "2.5", 3.456 gives "3.46". */
    public static String formatDecimal(double value) {
        return formatNumberWithDigits(0, 2, false, value);
    }

    private static double rate(String dataRate) {
        try {
            return TextUtils.isEmpty(dataRate) ? 0 : Double.parseDouble(dataRate.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The data rate is the price of one megabyte; 0 bytes when the rate is 0. */
    public static long convertUnitToBytes(String dataRate, double amount) {
        double r = rate(dataRate);
        return r == 0 ? 0 : (long) (amount / r * 1048576L);
    }

    public static long convertUnitToBytesPrecise(String dataRate, double amount) {
        double r = rate(dataRate);
        return r == 0 ? 0 : Math.round(amount / r * 1048576L);
    }

    public static double bytesToUnitValue(String dataRate, long bytes) {
        return bytes / 1048576.0 * rate(dataRate);
    }

    public static long toBytesFromUnit(String dataRate, String amount) {
        return convertUnitToBytes(dataRate, rate(amount));
    }

    public static long unitToBytes(String dataRate, String amount) {
        return convertUnitToBytesPrecise(dataRate, rate(amount));
    }

    // ---------------------------------------------------------------- locale

    public static String getCurrentLocale() {
        String language = prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true);
        return !TextUtils.isEmpty(language) ? language : Locale.getDefault().getLanguage();
    }

    public static String getCurrentStandardLocale() {
        String locale = prefs().getString(PreferenceKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, true);
        return !TextUtils.isEmpty(locale) ? locale : getLocaleHyphenated();
    }

    /** The device locale as language-COUNTRY, e.g. "en-US". */
    public static String getLocaleHyphenated() {
        Locale locale = Locale.getDefault();
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage()
                : locale.getLanguage() + "-" + locale.getCountry();
    }

    /** The region part of the stored standard locale, e.g. "US" of "en-US". */
    public static String getLocaleRegion(PreferenceStore store) {
        String locale = store.getString(PreferenceKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, true);
        if (!TextUtils.isEmpty(locale) && locale.contains("-")) {
            return locale.substring(locale.indexOf('-') + 1);
        }
        return Locale.getDefault().getCountry();
    }

    public static String getDefaultLocale(PreferenceStore store) {
        return store.getBoolean(PreferenceKey.IS_DEVICE_LOCALE_ACTIVE, true)
                ? Locale.getDefault().getCountry() : getLocaleRegion(store);
    }

    @SuppressWarnings("deprecation")
    public static void setAppLocale(String language, String region, Context context) {
        if (TextUtils.isEmpty(language) || context == null) {
            return;
        }
        Locale locale = TextUtils.isEmpty(region) ? new Locale(language) : new Locale(language, region);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    // ---------------------------------------------------------------- identity and tracking

    public static String getDeviceId(Context context) {
        try {
            return DeviceId.getDeviceId(context);
        } catch (IOException e) {
            FileLogger.logInfo(TAG, "Device id unavailable: " + e.getMessage());
            return null;
        }
    }

    public static String getDeviceInfoSummary() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The advertising id comes from Play services, which this build does not hold: it stays
     * null and callers send their blank instead.
     */
    public static String fetchAdvertisingId(Context context) {
        return advertisingId;
    }

    public static String getAdvertisingIdCached() {
        return advertisingId;
    }

    public static String getAdvertiserId() {
        return advertisingId;
    }

    /** Analytics stand-in: no analytics id. */
    public static String getCleverTapId(Context context) {
        return null;
    }

    /** Attribution stand-in: no attribution id. */
    public static String getAppsFlyerId(Context context) {
        return null;
    }

    public static void initAppsFlyer() {
        FileLogger.logInfo(TAG, "Attribution enabled: " + isAppsFlyerEnabled());
    }

    /** Remote logging follows ENABLE_DEBUG_LOGS. */
    public static void initBugfender(PreferenceStore store) {
        boolean enabled = store.getBoolean(PreferenceKey.ENABLE_DEBUG_LOGS, true);
        FileLogger.setLogLevel(enabled ? FileLogger.LogLevel.VERBOSE : FileLogger.LogLevel.DEFAULT);
    }

    // ---------------------------------------------------------------- integrity

    public static void initDeviceCheck() {
        rootedDevice = RootDetector.isRooted();
        parallelSpace = detectParallelSpace();
    }

    /** True when the device is rooted (see AbuseCheckTask). */
    public static boolean isDeviceCheckPassed() {
        return rootedDevice;
    }

    public static boolean isRunningInParallelSpace() {
        return parallelSpace;
    }

    /** A cloned app runs from a data directory that is not the owner's own. */
    private static boolean detectParallelSpace() {
        Context c = context();
        if (c == null) {
            return false;
        }
        String dataDir = c.getApplicationInfo().dataDir;
        String pkg = c.getPackageName();
        return dataDir != null && !(dataDir.endsWith("/" + pkg)
                && (dataDir.startsWith("/data/data/") || dataDir.startsWith("/data/user/0/")
                || dataDir.startsWith("/data/user_de/0/") || !dataDir.startsWith("/data/")));
    }

    // ---------------------------------------------------------------- phone and user

    public static String getFormattedPhoneNumber(PreferenceStore store) {
        String code = store.getString(PreferenceKey.COUNTRY_CODE, true);
        String number = store.getString(PreferenceKey.PHONE_NUMBER, true);
        return (code != null ? "+" + code : "") + (number != null ? number : "");
    }

    public static String getFormattedPhoneNumberSpaced(PreferenceStore store) {
        String code = store.getString(PreferenceKey.COUNTRY_CODE, true);
        String number = store.getString(PreferenceKey.PHONE_NUMBER, true);
        return (code != null ? "+" + code + " " : "") + (number != null ? number : "");
    }

    public static boolean isTestPhoneNumber(String phoneNumber) {
        return isSpecialNumber(phoneNumber);
    }

    public static boolean isSpecialNumber(String phoneNumber) {
        return getOperatorTypeForNumber(phoneNumber) != null;
    }

    public static boolean isTestUser(PreferenceStore store) {
        return store.getBoolean(PreferenceKey.IS_TEST_USER, true)
                || isTestPhoneNumber(store.getString(PreferenceKey.PHONE_NUMBER, true));
    }

    public static boolean isCountryCodeUs(PreferenceStore store) {
        return "1".equals(store.getString(PreferenceKey.COUNTRY_CODE, true));
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // ---------------------------------------------------------------- strings, urls, misc

    public static String stripQueryParams(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(0, q) : url;
    }

    public static String stripScheme(String url) {
        if (url == null) {
            return null;
        }
        int s = url.indexOf("://");
        return s >= 0 ? url.substring(s + 3) : url;
    }

    public static String getUriScheme(String url) {
        return url != null ? Uri.parse(url).getScheme() : null;
    }

    /** The host of the url without a leading "www.". */
    public static String extractReferralDomain(String url) {
        String host = url != null ? Uri.parse(url).getHost() : null;
        if (host != null && host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }

    /** Hands the url to the app that handles its scheme; true when one took it. */
    public static boolean handleIntentUrl(Activity activity, FreewayTypes.UriScheme scheme, String url) {
        try {
            Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (url.startsWith("intent:")) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            FileLogger.logInfo(TAG, "No handler for " + scheme + " url");
            return false;
        }
    }

    /** The query of referer (a=1&b=2) as a map, with the whole referer under key. */
    public static Map<String, Object> parseQueryParams(String key, String referer) {
        Map<String, Object> map = new HashMap<>();
        if (TextUtils.isEmpty(referer)) {
            return map;
        }
        map.put(key, referer);
        for (String pair : referer.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    FileLogger.logInfo(TAG, "Bad query part " + pair);
                }
            }
        }
        return map;
    }

    /** Reads List.toString text such as "[3, 7]"; anything unreadable is skipped. */
    public static List<Integer> parseIntegerList(String value) {
        List<Integer> list = new ArrayList<>();
        if (TextUtils.isEmpty(value)) {
            return list;
        }
        for (String part : value.replace("[", "").replace("]", "").split(",")) {
            String p = part.trim();
            if (!p.isEmpty()) {
                try {
                    list.add(Integer.valueOf(p));
                } catch (NumberFormatException e) {
                    FileLogger.logInfo(TAG, "Invalid id " + p);
                }
            }
        }
        return list;
    }

    /** Removes every entry whose value equals value (null removes the null values). */
    public static void removeValueFromMap(Map<String, ?> map, String value) {
        if (map == null) {
            return;
        }
        Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Object v = it.next().getValue();
            if (value == null ? v == null : value.equals(v)) {
                it.remove();
            }
        }
    }

    public static int getUtf8ByteLength(String value) {
        return value == null ? 0 : value.getBytes(Charset.forName("UTF-8")).length;
    }

    public static boolean isMoreThanOneDay(long millis) {
        return millis > TimeUnit.DAYS.toMillis(1);
    }

    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** Keeps the server time of the last response with the local time it arrived at. */
    public static void saveServerAnchorTime(String serverTime, long clientTime) {
        PreferenceStore store = prefs();
        store.putString(PreferenceKey.SERVER_ANCHOR_TIME, serverTime, true);
        store.putString(PreferenceKey.CLIENT_ANCHOR_TIME, String.valueOf(clientTime), true);
    }

    /** end 0 means now. */
    public static void logApiTiming(long end, long start, String api) {
        long finish = end == 0 ? System.currentTimeMillis() : end;
        FileLogger.logInfo(TAG, "API " + api + " took " + (finish - start) + " ms");
    }

    /** Logs a long text in chunks, since logcat cuts lines. */
    public static void logLongResponse(String tag, String message) {
        if (message == null) {
            return;
        }
        for (int i = 0; i < message.length(); i += 3000) {
            FileLogger.logInfo(tag, message.substring(i, Math.min(message.length(), i + 3000)));
        }
    }

    public static void logVersionInfo(Activity activity) {
        FileLogger.logInfo(TAG, "Version " + getVersionName(activity) + " (" + getVersionCode(activity)
                + "), brand " + Brand.getBrand() + ", " + getDeviceInfoSummary());
    }

    /** Test numbers get verbose logs. */
    public static void applyLogLevel(PreferenceStore store, String msisdn) {
        boolean verbose = isTestPhoneNumber(msisdn) || store.getBoolean(PreferenceKey.ENABLE_DEBUG_LOGS, true);
        FileLogger.setLogLevel(verbose ? FileLogger.LogLevel.VERBOSE : FileLogger.LogLevel.DEFAULT);
    }

    public static void toggleDebugLogs(PreferenceStore store) {
        boolean enabled = !store.getBoolean(PreferenceKey.ENABLE_DEBUG_LOGS, true);
        store.putBoolean(PreferenceKey.ENABLE_DEBUG_LOGS, enabled, true);
        FileLogger.setLogLevel(enabled ? FileLogger.LogLevel.VERBOSE : FileLogger.LogLevel.DEFAULT);
        showToast("Debug logs " + (enabled ? "on" : "off"), Toast.LENGTH_SHORT, true);
    }

    /**
     * The location the location-based features use: LOCATION_PREFERENCE "current" takes the last
     * fix, "custom" the stored CUSTOM_LOCATION_DETAIL, "constant" a fixed city. Latitude goes in
     * fileSizeMb, longitude in downloadedMb (-1 when unknown), a custom or constant preference in
     * installerName (none for the last fix, whose place the weather answer names).
     */
    public static DownloadInfoData getLocationInfo(PreferenceStore store, LocationTracker tracker) {
        DownloadInfoData info = new DownloadInfoData();
        String preference = store.getString(PreferenceKey.LOCATION_PREFERENCE, true);
        if ("custom".equalsIgnoreCase(preference) || "constant".equalsIgnoreCase(preference)) {
            info.installerName = preference;
        }
        if ("custom".equalsIgnoreCase(preference)) {
            JSONObject custom = readJson(store.getString(PreferenceKey.CUSTOM_LOCATION_DETAIL, true));
            info.fileSizeMb = parseDouble(custom.optString("latitude"), -1);
            info.downloadedMb = parseDouble(custom.optString("longitude"), -1);
            info.appId = custom.optString("countryName");
            info.packageName = custom.optString("cityName");
            info.appVersion = custom.optString("countryCode");
        } else if ("constant".equalsIgnoreCase(preference)) {
            info.fileSizeMb = 41.3851;
            info.downloadedMb = 2.1734;
            info.appId = "Spain";
            info.packageName = "Barcelona";
        } else if (tracker != null) {
            Location location = tracker.getLastLocation();
            if (location != null) {
                info.fileSizeMb = location.getLatitude();
                info.downloadedMb = location.getLongitude();
            }
        }
        return info;
    }

    private static JSONObject readJson(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                return new JSONObject(value);
            } catch (org.json.JSONException e) {
                FileLogger.logInfo(TAG, "Invalid stored JSON");
            }
        }
        return new JSONObject();
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------- nested types

    /** The offer lists of the home screen; tabs can be hidden per catalogue. */
    public enum OfferCategory {
        CURRENT, FEATURED, ACTIVE, EXPLORE, MYFAV, HISTORY, NEAR_ME, UPCOMMING, NOTIFICATION,
        DATA_PACKS, OFFER_LINK_NOTIFICATION;

        private volatile boolean visible = true;

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /** Process-wide flags shared by the screens and the background service. */
    public enum AppFlag {
        IS_NOTIFICATION_DIALOG_OK_SELECTED, IS_SYSTEM_DIALOG_CONTINUE, IS_APP_INTERNAL_LAUNCH,
        IS_IN_PROGRESS, IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED;

        private volatile boolean enabled = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** The languages the app offers. */
    public enum LocaleCode {
        en("US"), in("ID"), ms("MY"), es("ES"), vi("VN");

        private final String region;

        LocaleCode(String region) {
            this.region = region;
        }

        /** The standard form of the language, e.g. "en-US"; the language alone when unknown. */
        public static String getRegionForLocale(String language) {
            for (LocaleCode code : values()) {
                if (code.name().equalsIgnoreCase(language)) {
                    return code.name() + "-" + code.region;
                }
            }
            return language;
        }
    }
}
