package com.meltario.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.meltario.vpn.control.InitializationStateManager;
import com.meltario.vpn.control.InitializationStateManager.RequestType;
import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import org.junit.Test;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Each case leaves the library uninitialized, as the app finds it after a failed connect. */
public class VpnErrorPathsTest extends VpnSessionTestBase {

    @Test
    public void noNetworkRefusesToConnect() {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ResultCode result = VpnFacade.connectVpn(activity, 222, token,
                () -> VpnFacade.dispatchRequest(stateListener), () -> { }, null);

        assertEquals(ResultCode.NO_NETWORK, result);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void gatewayRefusingTheSecretFailsTheSession() throws Exception {
        assertEquals(ResultCode.NONE, VpnFacade.setVpnConfigs(Collections.singletonMap("setVpnSecret", "wrong")));

        connect();

        assertEquals(VpnState.FAILED, VpnFacade.getConnectionState());
        assertEquals(ResultCode.NONE, InitializationStateManager.checkRequest(RequestType.INIT));
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serverRejectingTheTokenOnUploadEndsTheSession() throws Exception {
        AtomicBoolean expired = new AtomicBoolean();
        VpnFacade.setAuthTokenHandler(() -> expired.set(true));
        token = "token-the-server-no-longer-knows";
        connect();
        Map<String, String> intervals = new LinkedHashMap<>();
        intervals.put("collectorInterval", "1");
        intervals.put("uploaderInterval", "1");
        assertEquals(ResultCode.NONE, VpnFacade.setVpnConfigs(intervals));

        byte[] packet = tcpPacket(40001, 20);
        send(SPONSORED_UID, packet);
        await(() -> expired.get() && states.contains(VpnState.IDLE));

        assertEquals(VpnState.IDLE, VpnFacade.getConnectionState());
    }
}
