package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InitializationErrorsTest extends SdkTestSupport {

    private ErrorCode initializeAndWait() throws Exception {
        initStatus.clear();
        assertEquals(ErrorCode.NONE, initialize("[2]"));
        await("the initialization result", () -> !initStatus.isEmpty());
        return initStatus.get(0);
    }

    @Test
    public void offlineAndServerErrorsFailTheInitialization() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals(ErrorCode.DEVICE_OFFLINE, initialize("[2]"));
        shadowOf(cm).setActiveNetworkInfo(mobile);

        StubServer.sdkFailNext("setNetworkInfo", 500);
        assertEquals(ErrorCode.UNKNOWN, initializeAndWait());
        assertEquals(SponsorshipStatus.INELIGIBLE_UNKNOWN, Session.getEligibility());

        StubServer.sdkFailNext("setNetworkInfo", 401);
        assertEquals(ErrorCode.DEVKEY_INVALID, initializeAndWait());

        // The server answering again: the same call initializes.
        assertEquals(ErrorCode.NONE, initializeAndWait());
    }
}
