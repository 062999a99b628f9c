package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltario.freeway.android.MpccActivationHandler.MpccError;
import com.meltario.freeway.android.MpccActivationHandler.MpccRequestType;
import com.meltario.freeway.android.MpccActivationHandler.MpccResponse;
import com.meltario.freeway.android.MpccActivationHandler.MpccResponseType;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MpccActivationHandlerTest extends ServerTestBase {

    @Test
    public void activatingWalksThePortalToTheFreePackAndASecondActivationIsRefused() throws Exception {
        TestModules.startServer();
        // The portal root is a fixed host: the JVM's http proxy takes it to the stand-in server.
        StubServer.useAsHttpProxy();
        final List<MpccResponse> responses = new ArrayList<>();
        MpccActivationHandler mpcc = MpccActivationHandler.getInstance();

        // The activate button of ActivateMpccFragment: no token yet, so the portal is walked first.
        mpcc.registerListener(responses::add);
        mpcc.activatePack();
        AppTestSupport.await(() -> responses.size() == 1);

        MpccResponse activated = responses.get(0);
        assertEquals(MpccRequestType.ACTIVATE_PACK, activated.getRequest().getRequestType());
        assertEquals(MpccResponseType.SUCCESS, activated.getResponseType());
        assertEquals(MpccError.success, activated.getMpccError());
        assertTrue(mpcc.isMpccActivated());

        mpcc.getActiveList();
        AppTestSupport.await(() -> responses.size() == 2);
        assertEquals(MpccError.success, responses.get(1).getMpccError());
        assertEquals("RF1D", ((JSONObject) responses.get(1).getData()).getString("packageCode"));

        // The pack is active now: the portal refuses it again.
        mpcc.activatePack();
        AppTestSupport.await(() -> responses.size() == 3);
        assertEquals(MpccError.alreadySubscribed, responses.get(2).getMpccError());
    }

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
