package com.meltario.freewaysdk.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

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

    @Test
    public void aResetWithdrawsARequestStillPendingAfterAnEarlierReset() {
        Context context = RuntimeEnvironment.getApplication();
        MobileNetworkManager manager = new MobileNetworkManager(context);
        manager.resetNetworkToDefault();
        manager.setMobileNetwork((type, status) -> { }, false);
        manager.resetNetworkToDefault();

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aTimedOutRequestIsReportedAndWithdrawn() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        MobileNetworkManager manager = new MobileNetworkManager(context);
        manager.resetNetworkToDefault();
        List<Boolean> heard = new CopyOnWriteArrayList<>();
        manager.setMobileNetwork((type, available) -> heard.add(available), false);

        Thread.sleep(6000);

        assertEquals(List.of(false), heard);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void repeatedRequestsShareOneTimeoutThread() {
        MobileNetworkManager manager = new MobileNetworkManager(RuntimeEnvironment.getApplication());
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        for (int i = 0; i < 3; i++) {
            manager.setMobileNetwork((type, status) -> { }, false);
        }
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertTrue(started.size() <= 1);
    }
}
