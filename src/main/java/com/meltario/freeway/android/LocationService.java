/*
 * Keeps the best location fix seen so far and guides the user when no fix is available.
 * LocationUpdateListener feeds fixes in, and isBetterLocation decides whether each one replaces
 * lastLocation; observers are notified when it does. handleNoLocationFix either shows a
 * location-off dialog or starts a 30-second wait under a progress dialog. FixTimeoutCallback turns
 * an expired wait into a retry prompt, and the listener cancels the wait when a fix arrives. All
 * of these dialogs share id 520.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.ui.BaseActivity;

import java.util.List;
import java.util.Observable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LocationService extends Observable implements Injector.Component {

    /** Open to the package, so its fix listener can mark a new fix before notifying. */
    @Override
    protected synchronized void setChanged() {
        super.setChanged();
    }


    static final String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "LocationService");
    final BaseFreewayApplicationLib application;
    private final LocationManager locationManager;
    private final List<String> providers;
    /**
     * Best fix kept so far; null until the first fix, which is then always accepted.
     */
    Location lastLocation;
    /**
     * Pending fix-wait timeout; LocationUpdateListener cancels and clears it when a fix arrives.
     */
    protected ScheduledFuture<Void> fixTimeoutTask;
    /**
     * 30 minutes, i.e. 1,800,000 ms; a time gap larger than this decides isBetterLocation on time
     * alone.
     */
    private final int maxFixAgeMillis = 30 * 60 * 1000;
    private final int fixTimeoutMillis = 10000;
    private LocationListener locationListener = new LocationUpdateListener(this);


    public LocationService(Context context) {
         // The context must be the BaseFreewayApplicationLib instance, otherwise this cast throws
         // ClassCastException.
         application = (BaseFreewayApplicationLib)context;
         locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
         // The provider list is read once here, so isLocationServicesOff checks only the providers
         // present at construction.
         providers = locationManager.getAllProviders();
    }

    
    /**
     * Reports off unless some provider other than the passive one is enabled; an empty provider
     * list therefore reports off.
     */
    public boolean isLocationServicesOff(){
        boolean providerOff = true;
        for(String provider : providers){
            if(!provider.equalsIgnoreCase(LocationManager.PASSIVE_PROVIDER)) {
                if (locationManager.isProviderEnabled(provider)) {
                    providerOff = false;
                    break;
                }
            }
        }
        
        return providerOff;
    }

    protected boolean isBetterLocation(Location location, Location lastLocation){
        if (lastLocation == null) {
            return true;
        }
        // Example: a fix 40 minutes newer has timeDelta 2,400,000, which is above 1,800,000, so it
        // wins at once; a fix 40 minutes older loses at once.
        long timeDelta = location.getTime() - lastLocation.getTime();
        boolean locationIsSignificantlyNewer = timeDelta > this.maxFixAgeMillis;
        boolean locationIsSignificantlyOlder = timeDelta < -maxFixAgeMillis;
        boolean locationIsNewer = timeDelta > 0;
        if (locationIsSignificantlyNewer) {
            return true;
        } else if (locationIsSignificantlyOlder) {
            return false;
        }
        // Accuracy is a radius in metres, so smaller is better, and the difference is truncated to
        // int. New 250 m against old 30 m gives 220, above 200, so even a newer fix from the same
        // provider is rejected. New 80 m against old 30 m gives 50, which is accepted if the fix
        // is newer and from the same provider.
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean locationIsLessAccurate = accuracyDelta > 0;
        boolean locationIsMoreAccurate = accuracyDelta < 0;
        boolean locationIsSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), lastLocation.getProvider());

        // A more accurate fix wins even when it is up to 30 minutes older.
        return locationIsMoreAccurate
                || (locationIsNewer && !locationIsLessAccurate)
                || (locationIsNewer && !locationIsSignificantlyLessAccurate && isFromSameProvider);
    }
    
    private boolean isSameProvider(String providerA, String providerB) {
        return providerA == null ? providerB == null : providerA.equals(providerB);
    }
    
    @Override
    public void start3() {
        
    }

    /**
     * Requires BaseFreewayApplicationLib.currentActivity to be set. With location off it offers
     * settings or exit; otherwise it shows progress and waits for a fix.
     */
    public void handleNoLocationFix() {
        BaseActivity currentActivity = BaseFreewayApplicationLib.currentActivity;

        FileLogger.logInfo(LOG_TAG, "handleNoLocationFix : Strat");

        // Checks the instance registered with Injector, which need not be this one.
        if(Injector.get(LocationService.class).isLocationServicesOff()) {
            currentActivity.dialogManager.showTwoButtonDialog("Location Off.",
                    "Your location services are turned OFF. In order to validate sponsored content offerings, we need access to your current location. Please turn on your device's location services and retry.",
                    application.getResources().getString(R.string.dialog_button_text_ok), new OpenSettingsClickListener(this, currentActivity),
                    application.getResources().getString(R.string.exit_app), new ExitLocationOffClickListener(this, currentActivity), 520);
        } else {
            startFixWaitingTimer(currentActivity);
        }
    }

    /**
     * start a timer and display progress for 30 seconds. if no location fix is received
     * with in 30 seconds, prompt user with retry
     */
     final void startFixWaitingTimer(BaseActivity currentActivity){
        FileLogger.logInfo(LOG_TAG, "setupLocationFixWaitingTimer: Start");
        currentActivity.dialogManager.showProgressDialog("Fetching Location",
                application.getResources().getString(R.string.dialog_laucher_activity_loading_message), 520);

        // new Handler(callback) binds to the calling thread's Looper, so this must run on a thread
        // that has one.
        Handler handler = new Handler(new FixTimeoutCallback(this, currentActivity));
        ScheduledMessenger scheduledMessenger = Injector.get(ScheduledMessenger.class);
        fixTimeoutTask = scheduledMessenger.scheduleOnce(handler, 30, TimeUnit.SECONDS);
    }
}
