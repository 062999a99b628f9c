package com.d.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.d.core.app.ContextApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

    @Test
    public void connectionStateFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ContextApplication.setContext(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setRoaming(true);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        ConnectivityUtil.ConnectionState state = ConnectivityUtil.getConnectionState(app);
        assertEquals(ConnectivityUtil.ConnectionState.CONNECTED, state);
        assertTrue(state.isMetered());
        assertTrue(state.isRoaming());
        assertTrue(ConnectivityUtil.isConnected());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        state = ConnectivityUtil.getConnectionState(app);
        assertEquals(ConnectivityUtil.ConnectionState.CONNECTING, state);
        assertFalse(state.isMetered());

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(ConnectivityUtil.ConnectionState.NO_CONNECTION, ConnectivityUtil.getConnectionState(app));
        assertFalse(ConnectivityUtil.isConnected());
    }

    @Test
    public void deviceIdIsWrittenOnceAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        DeviceId.deviceId = null;
        String id = DeviceId.getDeviceId(app);
        UUID.fromString(id);

        File file = new File(app.getFilesDir(), "device_id");
        long end = System.currentTimeMillis() + 5000;
        while (!file.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        assertEquals(id, new String(Files.readAllBytes(file.toPath())));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        DeviceId.deviceId = null;
        assertEquals("the file wins over a new ANDROID_ID", id, DeviceId.getDeviceId(app));
    }

    @Test
    public void logTagsFormatAppModuleAndName() {
        LogTags.setAppTag("App");
        assertEquals("[App][JLB][Utils]", LogTags.formatMessage(LogTags.LogModule.JUTIL, "Utils"));
        assertEquals("[App][SDK][Session]", LogTags.formatMessage(LogTags.LogModule.SDK_LIB, "Session"));
    }
}
