/*
 * Keeps a periodic weather refresh running while the brand or isRoamFree check passes and an auth
 * token is stored. It turns each response into a per-day forecast list and a fallback location.
 * scheduleRefresh puts a WeatherRefreshTask on a one-thread scheduler, and the task calls
 * fetchWeather with the cached location. WeatherRequestCallback feeds the JSON reply into
 * parseForecast, then reportCityChange, and clears requestInProgress. As a LocationListener2
 * registered with LocationTracker, it restarts the schedule when the device moves at least 10 km
 * between fixes. When FeaturedImageUrlProvider exists, each parsed location is sent to it and its
 * answer is stored in cityName.
 */
package com.meltario.freeway.android;

import android.location.Location;
import android.text.TextUtils;

import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherManager implements FeaturedImageUrlProvider.UrlCallback, LocationTracker.LocationListener2 {

    static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, WeatherManager.class.getSimpleName());

    /**
     * Created eagerly when the class is initialized, so the Injector lookups in the constructor
     * happen at that moment.
     */
    private static WeatherManager instance = new WeatherManager();
    /**
     * Handle to the one active periodic refresh; scheduleRefresh cancels it before replacing it.
     */
    private ScheduledFuture refreshFuture;
    /**
     * A single worker thread, so scheduled refresh runs never overlap each other.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Holds the parsed DailyForecast entries, one per day. parseForecast clears and refills it,
     * and getListeners returns this same list.
     */
    private List<DailyForecast> listeners = new ArrayList<>();
    /**
     * Filled in place by parseLocation and returned by getLocationOrDefault when no usable cached
     * location exists.
     */
    private DownloadInfoData fallbackLocation = new DownloadInfoData();
    /**
     * Seconds between scheduled runs; 3600 is one hour.
     */
    private int refreshIntervalSeconds = 3600;
    private int retryIntervalSeconds = 5;

    /**
     * Set by fetchWeather before a request and cleared by WeatherRequestCallback on success,
     * failure or error, so at most one weather request is in flight.
     */
    boolean requestInProgress;

    PreferenceStore appSettings;
    CatalogManager syncManager;

    private ConfigParams clientConfig;
    private LocationTracker locationTracker;

    /**
     * Previous non-null fix, compared with each new one in onLocationUpdate.
     */
    private Location lastLocation;
    /**
     * In metres: a move of 10,000 m or more between two fixes restarts the refresh.
     */
    private final long distanceThreshold = 10000;
    /**
     * Last city sent by reportCityChange; null until the first report.
     */
    private String lastCityName = null;

    private FeaturedImageUrlProvider imageUrlProvider;

    /**
     * Set only by onUrlReady, and only from a non-empty value.
     */
    private String cityName =null;

    private WeatherManager() {
        requestInProgress = false;
        scheduler = new ScheduledThreadPoolExecutor(1);

        locationTracker = Injector.get(LocationTracker.class);
        appSettings = Injector.get(PreferenceStore.class);
        syncManager = Injector.get(CatalogManager.class);
        clientConfig = Injector.get(ConfigParams.class);

        // imageUrlProvider exists only for this brand; parseLocation checks it for null before use.
        if(Brand.isRoamfree()){
            imageUrlProvider = new FeaturedImageUrlProvider();
            imageUrlProvider.setListener(this);
        }

    }

    public static WeatherManager getInstance() {
        return instance;
    }

    public void refreshWeather() {
        refreshWeather(true);
    }

    /**
     * In the scheduling branch the first run is always immediate, whatever isImmediate says.
     * Otherwise the schedule is stopped and isImmediate only decides whether syncManager refreshes
     * now.
     */
    public void refreshWeather(boolean isImmediate) {
        if (isRoamFree() || Brand.getBrand()==Brand.BrandType.ROAMFREE) {
            scheduleRefresh();
        } else {
            stopRefresh();
            if (isImmediate) {
                syncManager.refreshNow();
            }
        }
    }


    public void scheduleRefresh()
    {
        scheduleRefresh(true);
    }

    public void scheduleRefresh(boolean isFirst) {
        // Cancelling first keeps a single periodic task alive no matter how often this is called.
        stopRefresh();
        //only schedule this while on supported phone
        if ((Brand.getBrand()==Brand.BrandType.ROAMFREE || isRoamFree())&& !TextUtils.isEmpty(appSettings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
            // The first run comes after 0 s when isFirst is true, otherwise after 3600 s, then
            // every 3600 s; the task rechecks the same conditions on each run.
            refreshFuture = scheduler.scheduleAtFixedRate(new WeatherRefreshTask(this), isFirst ? 0 : refreshIntervalSeconds, refreshIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    public void stopRefresh() {
        // Logs on every call, even when nothing is scheduled.
        FileLogger.logError(TAG,"timer stopped of updating weather info");
        // cancel(true) may interrupt a run in progress. The field is cleared only when cancel
        // reports success, so an already finished or cancelled future stays referenced.
        if (refreshFuture != null)
            if (refreshFuture.cancel(true))
                refreshFuture = null;

    }

    public List<DailyForecast> getListeners() {
        return listeners;
    }

    /**
     * Uses the cached location only when it exists and has a non-null appVersion; otherwise
     * returns fallbackLocation as parseLocation last filled it.
     */
    public DownloadInfoData getLocationOrDefault()
    {
        DownloadInfoData location = getCachedLocation();
        return location == null || location.appVersion == null ? fallbackLocation : location;
    }


    void fetchWeather(DownloadInfoData location) {
        // Skipped while another request is pending. The flag is set before the call, so a
        // scheduled run during the request does nothing.
        if (!requestInProgress) {
            String authToken = appSettings.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);

            if (!TextUtils.isEmpty(authToken) && location != null) {
                requestInProgress = true;
                try {
                    // The two location values are sent as strings, and the same location object
                    // goes into the callback, which later reports those two values as latitude and
                    // longitude.
                    WebApiRequests.getWeather(new WeatherRequestCallback(this,null,null,null,true,location), authToken, String.valueOf(location.fileSizeMb), String.valueOf(location.downloadedMb)
                                , new WebApiRequests.RequestOptions(appSettings, false, false), true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps one forecast per day: an entry is added only when it has both tempF and tempC and its
     * day of week differs from the last kept entry. For Mon 09:00, Mon 12:00 and Tue 09:00 the
     * list ends as Mon 09:00 and Tue 09:00. Mon, Tue, Mon gives three entries, because only the
     * last kept day is compared.
     */
    void parseForecast(JSONObject jsonObject, DownloadInfoData location) {
        JSONArray jsonArray = jsonObject.optJSONArray("weatherForecast");
        // A missing weatherForecast array leaves the list empty, but the location is still parsed.
        int count = jsonArray == null ? 0 : jsonArray.length();
        listeners.clear();
        DailyForecast dailyForecast = null;
        for (int i = 0; i < count; i++) {
            JSONObject weatherObject = jsonArray.optJSONObject(i);
            String td = weatherObject.optString("tdText");
            JSONObject temperatureObjectF = weatherObject.optJSONObject("tempF");
            JSONObject temperatureObjectC = weatherObject.optJSONObject("tempC");
            long timestamp = weatherObject.optLong("td");
            int dayOfWeek = getDayOfWeek(td);
            int dayOfMonth = getDayOfMonth(td);

            if ((dailyForecast == null || dailyForecast.dayOfWeek != dayOfWeek) && temperatureObjectF != null && temperatureObjectC != null) {
                dailyForecast = new DailyForecast();
                // The cast truncates toward zero, so 71.8 gives 71 and -3.7 gives -3; a missing
                // temp makes optDouble return NaN, which casts to 0.
                dailyForecast.fahrenheit = (int) temperatureObjectF.optDouble("temp");
                dailyForecast.celsius = (int) temperatureObjectC.optDouble("temp");
                dailyForecast.description = td;
                dailyForecast.timestamp = timestamp;
                dailyForecast.icon = weatherObject.optString("weatherIcon");
                dailyForecast.dayOfWeek = dayOfWeek;
                dailyForecast.dayName = getDayName(dayOfWeek);
                dailyForecast.shortDayName = getShortDayName(dayOfWeek);
                dailyForecast.dayOfMonth = dayOfMonth;
                listeners.add(dailyForecast);

            }
        }

        parseLocation(jsonObject.optJSONObject("location"), location);

    }


    /**
     * Picks where fallbackLocation comes from by the request location's installerName. constant
     * gives fixed values, custom reads the stored CUSTOM_LOCATION_DETAIL JSON, and a null location
     * or installerName uses the response's location object. Any other installerName leaves
     * fallbackLocation unchanged, but the image URL is still requested.
     */
    private void parseLocation(JSONObject jsonObject, DownloadInfoData location) {
        if (location != null && location.installerName != null) {
            if (location.installerName.equalsIgnoreCase("constant")) {

                 // Fixed values; appVersion is not set here, so getLocationOrDefault keeps
                 // whatever appVersion an earlier parse left.
                 fallbackLocation.appId =  "Spain";
                 fallbackLocation.campaignId = "Barcelona";
                 fallbackLocation.operatorId = "Barcelona";
                 fallbackLocation.storeName = "Barcelona";
                 fallbackLocation.packageName = "Barcelona";
            }
            else
                if(location.installerName.equalsIgnoreCase("custom"))
                {
                    String customLocation = appSettings.getString(PreferenceStore.PreferenceKey.CUSTOM_LOCATION_DETAIL,true);
                    JSONObject customLocationObj = null;
                    try {
                        // On a parse error customLocationObj stays null and the response's
                        // location object is used instead.
                        customLocationObj=new JSONObject(customLocation);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(customLocationObj!=null)
                    {
                        // The stored cityName fills all four city-like fields.
                        fallbackLocation.appId = customLocationObj.optString("countryName");
                        fallbackLocation.campaignId = customLocationObj.optString("cityName");
                        fallbackLocation.operatorId = customLocationObj.optString("cityName");
                        fallbackLocation.storeName = customLocationObj.optString("cityName");
                        fallbackLocation.packageName = customLocationObj.optString("cityName");

                    }else
                    {
                        //fallback when unable to get location of customer
                        fallbackLocation.appId = jsonObject.optString("country");
                        fallbackLocation.campaignId = jsonObject.optString("state");
                        fallbackLocation.operatorId = jsonObject.optString("city");
                        fallbackLocation.storeName = jsonObject.optString("display");
                        // pickDisplayName reads storeName and operatorId just assigned above, so
                        // this order matters: with display empty and city Lyon, packageName
                        // becomes Lyon.
                        fallbackLocation.packageName= pickDisplayName();
                        fallbackLocation.appVersion= jsonObject.optString("countryCode");
                    }

                }
        }
        else

        {
            fallbackLocation.appId = jsonObject.optString("country");
            fallbackLocation.campaignId = jsonObject.optString("state");
            fallbackLocation.operatorId = jsonObject.optString("city");
            fallbackLocation.storeName = jsonObject.optString("display");
            fallbackLocation.packageName= pickDisplayName();
            fallbackLocation.appVersion= jsonObject.optString("countryCode");

        }

        // The provider answers through onUrlReady, which stores a non-empty value in cityName.
        if(this.imageUrlProvider!=null && fallbackLocation!=null)
        {
            imageUrlProvider.requestImageUrl(fallbackLocation);
        }



    }

    private int getDayOfWeek(String date) {
        // Parses tdText with this pattern, then reads the day in the device's default time zone;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        long td = DateTimeUtils.parseTimeToMillis(date, "yyyy-MM-dd HH:mm:ss", true);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(td);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    private int getDayOfMonth(String date) {
        long td = DateTimeUtils.parseTimeToMillis(date, "yyyy-MM-dd HH:mm:ss", true);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(td);
        // Same parse as getDayOfWeek; the result runs from 1 to 31 in the default time zone.
        return calendar.get(Calendar.DAY_OF_MONTH);
    }



    @Override
    public void onSettingEnabled() {

    }

    @Override
    public void onSettingDisabled() {

    }

    @Override
    public void onSettingNotAvailable() {

    }

    @Override
    public void onLocationConnecting() {

    }

    @Override
    public void onLocationConnected() {
        // getLastLocation may return null, and onLocationUpdate ignores a null fix.
        onLocationUpdate(locationTracker.getLastLocation());
    }

    @Override
    public void onLocationDisconnected() {

    }

    @Override
    public void onLocationSuspended() {

    }

    @Override
    public void onLocationUpdate(Location location) {
        // Decides whether to restart the refresh. The first non-null fix always does; later fixes
        // do when they are at least distanceThreshold metres from the previous fix. A fix 12,400 m
        // away restarts it, while 9,999.9 m casts to 9,999 and does not.
        boolean isNotLast = false;
        if (lastLocation == null)
        {
            isNotLast = true;
            FileLogger.logInfo(TAG,"onLocationUpdate=> previous location is null and current location is null: "+(location==null));
        }
        else if (location != null)
        {
            isNotLast = false;
            int diff = (int) lastLocation.distanceTo(location);
            FileLogger.logInfo(TAG,String.format("previous lat/long = [%s/%s], current lat/long = [%s/%s], distance between two in meter: %s", lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), diff));
            isNotLast = diff >=distanceThreshold;
        }

        if(location!=null)
        {
            if (isNotLast) {
                scheduleRefresh();
            }

            // The stored fix moves with every non-null update, so distance is measured fix to fix
            // and a series of 5 km steps never triggers a refresh.
            lastLocation = location;
        }
    }

    /**
     * Prefers storeName, then operatorId, and returns null when both are empty.
     */
    private String pickDisplayName() {
        String name = null;
         if(!TextUtils.isEmpty(fallbackLocation.storeName))
        {
            name = fallbackLocation.storeName;
        }else if(!TextUtils.isEmpty(fallbackLocation.operatorId))
        {
            name = fallbackLocation.operatorId;
        }

        return  name;
    }

    /**
     * Values outside Calendar.SUNDAY..SATURDAY give an empty string; getShortDayName follows the
     * same rule.
     */
    private String getDayName(int day) {
        String dayName = "";
        switch (day) {
            case Calendar.SUNDAY:
                dayName = AppUtils.getDayLabel(R.string.sunday);
                break;
            case Calendar.MONDAY:
                dayName = AppUtils.getDayLabel(R.string.monday);
                break;
            case Calendar.TUESDAY:
                dayName = AppUtils.getDayLabel(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayName = AppUtils.getDayLabel(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                dayName = AppUtils.getDayLabel(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                dayName = AppUtils.getDayLabel(R.string.friday);
                break;
            case Calendar.SATURDAY:
                dayName = AppUtils.getDayLabel(R.string.saturday);
                break;
        }
        return dayName;
    }

    private String getShortDayName(int day) {
        String dayName = "";
        switch (day) {
            case Calendar.SUNDAY:
                dayName = AppUtils.getDayLabel(R.string.sunday_short);
                break;
            case Calendar.MONDAY:
                dayName = AppUtils.getDayLabel(R.string.monday_short);
                break;
            case Calendar.TUESDAY:
                dayName = AppUtils.getDayLabel(R.string.tuesday_short);
                break;
            case Calendar.WEDNESDAY:
                dayName = AppUtils.getDayLabel(R.string.wednesday_short);
                break;
            case Calendar.THURSDAY:
                dayName = AppUtils.getDayLabel(R.string.thursday_short);
                break;
            case Calendar.FRIDAY:
                dayName = AppUtils.getDayLabel(R.string.friday_short);
                break;
            case Calendar.SATURDAY:
                dayName = AppUtils.getDayLabel(R.string.saturday_short);
                break;
        }
        return dayName;
    }

    /**
     * True for either of the two test-number prefixes or the IS_ROAMING_ENABLED setting.
     * Otherwise, on the roaming brand or when roaming is enabled in clientConfig, the live
     * connection's roaming state decides. False when appSettings or the context is null.
     */
    public boolean isRoamFree()
    {
        boolean isRoamFree = false;
        if(appSettings!=null)
        {
            String number = appSettings.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER,true);
            if((!TextUtils.isEmpty(number) && (number.startsWith("11111182") || number.startsWith("11111183"))) || appSettings.getBoolean(PreferenceStore.PreferenceKey.IS_ROAMING_ENABLED,true))
            {
                isRoamFree = true;
            }else
            {
                if(Brand.isRoamfree() || AppUtils.isRoamingEnabled(clientConfig))
                {
                    if(BaseFreewayApplicationLib.getContext()!=null)
                    {
                        return ConnectivityUtil.getConnectionState(BaseFreewayApplicationLib.getContext()).isRoaming();
                    }else
                        return isRoamFree;
                }
            }
        }
        return isRoamFree;
    }

    /**
     * Built by AppUtils from stored settings and the tracker. It may be null, and
     * WeatherRefreshTask then reschedules instead of fetching.
     */
    public DownloadInfoData getCachedLocation()
    {
        return AppUtils.getLocationInfo(appSettings, locationTracker);
    }

    /**
     * Matches the same two test-number prefixes that isRoamFree checks; the next two methods check
     * one prefix each.
     */
    public boolean isAnyTestPhone(){
        String phoneNumber = appSettings.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER,true);
        return !TextUtils.isEmpty(phoneNumber) && (phoneNumber.startsWith("11111182") || phoneNumber.startsWith("11111183")) ;
    }

    public boolean isSponsoredTestPhone(){
        String phoneNumber = appSettings.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER,true);
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("11111182") ;
    }

    public boolean isNonSponsoredTestPhone(){
        String phoneNumber = appSettings.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER,true);
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("11111183") ;
    }

    /**
     * One day's forecast, filled by parseForecast from the first qualifying entry for that day.
     */
    public static class DailyForecast {
        public int fahrenheit;
        public int celsius;
        public String description;
        public String icon;
        public long timestamp;
        public int dayOfWeek;
        public String dayName;
        public String shortDayName;
        public int dayOfMonth;


        public int getTemperature() {
            // The unit comes from the app's temperature setting at call time, not from when the
            // forecast was parsed.
            return AppUtils.isTemperatureCelsius() ? celsius : fahrenheit;
        }
    }


    /**
     * Returns the last non-empty value from onUrlReady, or null before any has arrived.
     */
    public String getCityName() {

        return cityName;
    }

    @Override
    public void onUrlReady(String resolvedUrl) {
        if(!TextUtils.isEmpty(resolvedUrl))
        {
            cityName = resolvedUrl;
        }
    }

    /**
     * Sends a FREEWAY_ROAMING event with the coordinates, the operatorId city and the appId
     * country when the city has changed. Lyon then LYON sends nothing; Lyon then Paris sends one.
     */
    public void reportCityChange(double latitude,double longitude)
    {

        FileLogger.logInfo(TAG,"Previous City Name => "+lastCityName+" Current city name => "+fallbackLocation.operatorId);

        // && binds tighter than ||, so the first call always reports, even with an empty city. If
        // operatorId is null, lastCityName stays null and the next call reports again.
        if(lastCityName==null || !TextUtils.isEmpty(fallbackLocation.operatorId) && !lastCityName.equalsIgnoreCase(fallbackLocation.operatorId))
        {
            lastCityName = fallbackLocation.operatorId;
            Map<String,Object> map = new HashMap<>();
            MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);

            map.put(MetricsTracker.EventParam.latitude.toString(),String.valueOf(latitude));
            map.put(MetricsTracker.EventParam.longitude.toString(),String.valueOf(longitude));
            map.put(MetricsTracker.EventParam.city.toString(),fallbackLocation.operatorId);
            map.put(MetricsTracker.EventParam.country.toString(),fallbackLocation.appId);
            metricsTracker.trackEventWithProperties(MetricsTracker.EventType.FREEWAY_ROAMING, map);

        }
    }

    /**
     * addListener drops duplicates, so calling this twice still gives one registration.
     */
    public void registerLocationListener(){
        locationTracker.addListener(this);
    }

    public void unregisterLocationListener(){
        locationTracker.removeListener(this);
    }


}
