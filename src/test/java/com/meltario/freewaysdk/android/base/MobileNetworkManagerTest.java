package com.meltario.freewaysdk.android.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileNetworkManagerTest {

    @Test
    public void mobileNetworkFoundIsPostedToTheListenerWhenAHandlerIsAskedFor() {
        Context context = RuntimeEnvironment.getApplication();
        MobileNetworkManager manager = new MobileNetworkManager(context);
        List<NetworkType> heard = new ArrayList<>();
        manager.setMobileNetwork((type, status) -> heard.add(type), true);

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(NetworkType.WWAN), heard);
    }
}
