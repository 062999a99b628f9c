package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.d.core.net.Request;
import com.d.core.net.RequestBase;
import com.d.core.net.SocketHttpExecutor;
import com.d.core.util.Injector;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Map;

public class FeaturedImageUrlProviderTest extends ServerTestBase {

    @Test
    public void aWeatherRefreshPicksTheFeaturedImageByLocale() throws Exception {
        signedIn("34", "5550012");
        sendImagesHostToTheStandIn();
        Location madrid = new Location("fused");
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        Injector.get(LocationTracker.class).onLocationChanged(madrid);
        WeatherManager weather = WeatherManager.getInstance();

        weather.refreshWeather();
        AppTestSupport.await(() -> weather.getCityName() != null);
        weather.stopRefresh();
        // The weather answer names the fix's place, Madrid in Spain: with no list for Madrid,
        // Spain's list is used.
        assertEquals("http://images.example/featured/es1.png", weather.getCityName());

        // The city's list comes first, then the country's, then the general one.
        FeaturedImageUrlProvider provider = new FeaturedImageUrlProvider();
        DownloadInfoData place = new DownloadInfoData();
        place.appVersion = "ES";
        place.operatorId = "Barcelona";
        assertNull(provider.buildImageUrl(place));
        provider.featuredJson = new JSONObject("{\"_default\": [\"all.png\"], \"country\": {\"ES\":"
                + " {\"Barcelona\": [\"bcn.png\"], \"Madrid\": [], \"_default\": [\"es.png\"]}}}");
        assertEquals("http://images.example/bcn.png", provider.buildImageUrl(place));
        place.operatorId = "Madrid";
        assertEquals("http://images.example/es.png", provider.buildImageUrl(place));
        place.appVersion = "FR";
        assertEquals("http://images.example/all.png", provider.buildImageUrl(place));
    }

    /**
     * images.example is a fixed host in the code with no setting: the app's request executor opens
     * its sockets at the stand-in instead, as a hosts-file entry would.
     */
    @SuppressWarnings("unchecked")
    private static void sendImagesHostToTheStandIn() throws Exception {
        String host = StubServer.hostPort();
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        Field instance = Injector.class.getDeclaredField("INSTANCE");
        Field components = Injector.class.getDeclaredField("components");
        instance.setAccessible(true);
        components.setAccessible(true);
        ((Map<Class<?>, Object>) components.get(instance.get(null))).put(RequestBase.class, new SocketHttpExecutor() {
            @Override
            protected Socket openSocket(URI uri, Request<?> request) throws IOException {
                if (!"images.example".equals(uri.getHost())) {
                    return super.openSocket(uri, request);
                }
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress("127.0.0.1", port));
                return socket;
            }
        });
    }
}
