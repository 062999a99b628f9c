package com.meltario.freeway.android.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.TriposoPlacesManager;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.home.tabs.RoamFreeCategoryListFragment;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The roaming brand's home: web offers under Explore, the weather card of the featured pager and
 * the Nearby tab with the places around the user, from the stand-in's cities and places.
 */
public class RoamfreeHomeTest extends HomeTestBase {

    @Test
    public void weatherCardAndNearbyPlaces() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.ROAMFREE);
        assertNotNull(home.driver.fragment(RoamFreeCategoryListFragment.class));
        assertEquals(java.util.Collections.singletonList(203), HomeDriver.ids(AppUtils.OfferCategory.EXPLORE));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_active_offers).getVisibility());
        // The places API's host is fixed in the code; its path is served by the stand-in.
        Field template = TriposoPlacesManager.class.getDeclaredField("API_URL_TEMPLATE");
        template.setAccessible(true);
        template.set(null, StubServer.baseUrl() + "/api/20180507/local_highlights.json?account=%s&token=%s&tag_labels=");

        // The home started the location updates (the stand-in's client config asks for the
        // permission, which the device has): a GPS fix in the middle of Madrid reaches the app.
        Location madrid = new Location(LocationManager.GPS_PROVIDER);
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        madrid.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(madrid);
        // The forecast comes from the stand-in's weather for the nearest city, the places from its
        // places around the fix; the Nearby tab appears once they are in.
        StartDriver.waitFor(() -> WeatherManager.getInstance().getListeners().size() == 5, 30000);
        assertEquals("Madrid", WeatherManager.getInstance().getLocationOrDefault().operatorId);
        View nearbyTab = screen.findViewById(R.id.rl_active_offers);
        StartDriver.waitFor(() -> nearbyTab.getVisibility() == View.VISIBLE, 30000);
        String today = WeatherManager.getInstance().getListeners().get(0).dayName;
        StartDriver.waitFor(() -> weatherCard(screen).contains(today), 10000);

        nearbyTab.performClick();
        HomeDriver.pump(1000);
        String nearby = StartDriver.texts(screen.findViewById(R.id.offer_view_pager));
        assertTrue(nearby, nearby.contains("Retiro Park"));
        // Of the stand-in's places, the two in Madrid are within reach.
        assertEquals(2, TriposoPlacesManager.getInstance().getPois().size());
    }

    private static String weatherCard(FreewayCategoryActivity screen) {
        ViewPager featured = screen.findViewById(R.id.viewpager_offers);
        return featured.getChildCount() == 0 ? "" : StartDriver.texts(featured.getChildAt(0));
    }
}
