package com.meltario.freewaysdk.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.meltario.freewaysdk.android.web.ApiUrls;
import com.meltario.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server, points the SDK's hosts at it, puts the device on the server's
 * sponsored operator (310/410, mobile data) and drives Session the way FreewaySdkManager does.
 * Each test class runs in its own JVM (surefire reuseForks=false), so the SDK's static state
 * starts clean.
 */
abstract class SdkTestSupport {

    static final String DEV_KEY = "dev-key-1";
    static final String USER_ID = "user-7";

    Context context;
    final List<ErrorCode> initStatus = new ArrayList<>();
    final List<SponsorshipStatus> statuses = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        StubServer.start(0);
        StubServer.trustOwnCertificate();
        String host = StubServer.hostPort();
        ApiUrls.setGenericHost(host);
        ApiUrls.setConnectorHost(host);
        ApiUrls.setAttHost(host);
        ApiUrls.setBaseUrl(host);
        // The public-IP lookup has a fixed host and no setting: the JVM's http proxy sends it here.
        StubServer.useAsHttpProxy();
        context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("310410");
        shadowOf(telephony).setSimOperator("310410");
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** FreewaySdkManager's order: identity, carrier list, then Session.initialize. */
    ErrorCode initialize(String carriers) {
        Session.setUserId("15550001111");
        Session.refreshEligibility(carriers, false);
        return Session.initialize(DEV_KEY, USER_ID, new EligibilityStatusListener() {
            @Override
            public void onTaskChanged(Future<?> task) {
            }

            @Override
            public void onStatusChanged(ErrorCode errorCode) {
                initStatus.add(errorCode);
                if (errorCode == ErrorCode.NONE) {
                    Session.registerListener(new SponsorshipStatusListener() {
                        @Override
                        public void onSponsorshipStatus(SponsorshipStatus status) {
                            statuses.add(status);
                        }
                    });
                }
            }
        }, context);
    }

    /** Runs the main looper until the condition holds (the SDK's threads post results to it). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
