/*
 * Fetches nearby points of interest from the places API's local highlights endpoint when a
 * location first arrives or the device moves far enough, and exposes them, optionally filtered by
 * name. It is a lazily created singleton that registers itself as a location listener.
 * onLocationUpdate triggers fetchPois, which builds the request URL and hands the reply to a
 * TriposoResponseHandler. That handler fills the shared parser and clears fetchInProgress, the
 * flag that blocks a second request while one is open.
 */
package com.meltario.freeway.android;

import android.location.Location;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.WebApiRequests;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TriposoPlacesManager implements LocationTracker.LocationListener2 {
    // Singleton instance
    public static volatile TriposoPlacesManager instance;

    private final String LOG_TAG = "TriposoHandler";
    /**
     * Moves shorter than this (1 km) since the previous location update do not trigger a new
     * fetch.
     */
    private final long minDistanceChangeMeters = 1000;
    private PreferenceStore settings;
    private LocationTracker locationProvider;
    /**
     * The tag list is URL-encoded once, so each '|' separator is sent in its encoded form.
     */
    private String encodedTags = URLEncoder.encode("do|free_tours|amusementparks|museums|citypass|tickets");
    private int maxDistanceMeters = 5 * 1000;
    private String searchFilter;

    TriposoResponseParser parser;
    private static String API_URL_TEMPLATE = "https://www.triposo.com/api/20180507/local_highlights.json?account=%s&token=%s&tag_labels=";
    boolean hasFetched = false;
    boolean fetchInProgress = false;
    private List<TriposoResponseParser.TriposoPoi> pois = new ArrayList<>();

    private Location lastLocation;
    private final String apiKey;

    // Private constructor
    private TriposoPlacesManager() {
        settings = Injector.get(PreferenceStore.class);
        locationProvider = Injector.get(LocationTracker.class);
        parser = new TriposoResponseParser();
        apiKey = getApiKey();
    }

    private String getApiKey() {
        return EnvironmentMode.isProduction() ? "YOUR_TRIPOSO_TOKEN_PROD" : "YOUR_TRIPOSO_TOKEN_DEV";
    }

    // Public method to provide the singleton instance
    public static TriposoPlacesManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built instance, and the second check under the lock stops two threads from both
        // constructing one.
        if (instance == null) {
            synchronized (TriposoPlacesManager.class) {
                if (instance == null) {
                    instance = new TriposoPlacesManager();
                }
            }
        }
        return instance;
    }

    public List<TriposoResponseParser.TriposoPoi> getPois() {
        return pois;
    }

    /**
     * Recomputes pois only when the filter is empty or differs from the last one; repeating the
     * same non-empty filter does nothing.
     */
    public void filterByName(String filter) {
        if (TextUtils.isEmpty(filter) || !TextUtils.equals(searchFilter, filter)) {
            searchFilter = filter;
            int count = parser.getPois().size();

            // With nothing parsed, the stored filter is dropped, so the same filter is applied
            // again once places arrive.
            if (count == 0) {
                searchFilter = null;
            }

            if (TextUtils.isEmpty(filter) || count == 0) {
                // Here pois is the parser's own list, so a later parse changes it in place.
                pois = parser.getPois();
            } else {
                // create a new list from parsed
                pois = new ArrayList<>(parser.getPois());

                // apply the filter
                for (Iterator<TriposoResponseParser.TriposoPoi> iterator = pois.iterator(); iterator.hasNext(); ) {
                    TriposoResponseParser.TriposoPoi next = iterator.next();
                    // Only the name is lowercased before the contains test; entries that are null
                    // or have no name are kept. Example: filter "mus" keeps "City Museum" and
                    // drops "Zoo".
                    if (next != null && next.getName() != null && !next.getName().toLowerCase().contains(filter)) {
                        // Remove the current element from the iterator and the list.
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void fetchPois() {
        // The flag is set before any work, so a call made while a request is open returns at once.
        if (!fetchInProgress) {
            fetchInProgress = true;

            // get current location
            DownloadInfoData location = getCurrentLocation();
            // A null result, or -1 in fileSizeMb or downloadedMb, aborts the fetch and clears the
            // flag so a later update can retry.
            if (location == null || location.fileSizeMb == -1 || location.downloadedMb == -1) {
                fetchInProgress = false;
                FileLogger.logInfo(LOG_TAG, "Unable to fetch location, hence not hitting triposo api.");
                return;
            }

            String baseUrl = buildUrl(location);
            // keep the api token out of the log
            FileLogger.logInfo(LOG_TAG, "URL :: " + baseUrl.replace(apiKey, "****"));

            try {
                ApiCallback handler = new TriposoResponseHandler(this, null, null, null, true);
                WebApiRequests.fetchPath(handler, baseUrl, new WebApiRequests.RequestOptions(settings, false, false), true);
            } catch (InterruptedException e) {
                fetchInProgress = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * fileSizeMb fills the latitude parameter and downloadedMb fills longitude; the account and
     * key are formatted into the template first.
     */
    private String buildUrl(DownloadInfoData location) {
        // set API key
        API_URL_TEMPLATE = String.format(API_URL_TEMPLATE, "YOUR_TRIPOSO_ACCOUNT", apiKey);

        // set other params
        String remaining = encodedTags + String.format("&max_distance=%s&latitude=%s&longitude=%s",
                maxDistanceMeters, location.fileSizeMb, location.downloadedMb);
        return API_URL_TEMPLATE + remaining;
    }

    private DownloadInfoData getCurrentLocation() {
        return AppUtils.getLocationInfo(settings, locationProvider);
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
        onLocationUpdate(locationProvider.getLastLocation());
    }

    @Override
    public void onLocationDisconnected() {

    }

    @Override
    public void onLocationSuspended() {

    }


    @Override
    public void onLocationUpdate(Location location) {
        // The first non-null location always fetches; a null one is only logged.
        if (lastLocation == null) {
            // no previous location
            FileLogger.logInfo(LOG_TAG, "onLocationUpdate=> previous location is null and current location is null: " + (location == null));

            // we'll fetch poi's only if we have a location
            // otherwise wait for next update
            if (location != null) {
                fetchPois();
            }
        } else {
            // we have an old location
            if (location != null) {
                // calculate the change and decide if we should call the api again
                int distance = (int) lastLocation.distanceTo(location);
                FileLogger.logInfo(LOG_TAG, String.format(
                        "previous lat/long = [%s/%s], current lat/long = [%s/%s], distance between two in meter: %s",
                        lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), distance));

                // Distance is measured from the previous non-null update, not from where the last
                // fetch ran, because lastLocation moves on every update: two 600 m steps never
                // reach the 1000 m threshold.
                if (distance >= minDistanceChangeMeters) {
                    fetchPois();
                }
            }
        }

        // save the location
        if (location != null) {
            lastLocation = location;
        }
    }


    public void register() {
        locationProvider.addListener(this);
    }

    public void unregister() {
        locationProvider.removeListener(this);
    }

}
