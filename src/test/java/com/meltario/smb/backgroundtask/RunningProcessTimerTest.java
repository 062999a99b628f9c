package com.meltario.smb.backgroundtask;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.StartDriver;
import com.meltario.freeway.android.vpn.ui.DummyActivity;
import com.meltario.smb.BackgroundTestSupport;
import com.meltario.vpn.VpnSessionTestBase.ShadowVpnBuilder;
import com.meltario.stubs.gateway.StubGateway;
import com.meltario.stubs.server.StubServer;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static com.meltario.smb.BackgroundTestSupport.waitFor;
import static com.meltario.vpn.VpnSessionTestBase.tcpPacket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the launcher, the SDK finds the roaming user sponsored; the foreground ticker sees the app of
 * a running sponsored offer in front and starts the VPN through DummyActivity: the consent dialog,
 * the system consent, the VPN service connected to the gateway, and the app's traffic counted for
 * its offer and uploaded.
 */
@Config(shadows = ShadowVpnBuilder.class)
public class RunningProcessTimerTest extends BackgroundTestSupport {

    static final String CHATTER = "com.example.chatter";
    static final int CHATTER_UID = 10123;
    static final int CHATTER_CONTENT = 101;
    static final int CHATTER_CAMPAIGN = 201;
    static final String SECRET = "s3cret";
    static final String TUN_ADDRESS = "10.8.0.2";

    private StubGateway gateway;
    private ServiceController<FreewayDataflexEnterpriseVpnService> vpn;
    private StartDriver driver;

    @Before
    public void setUp() throws Exception {
        ShadowVpnBuilder.tunFile = File.createTempFile("tun", ".bin");
        // The network's VPN gateway.
        gateway = StubGateway.start(SECRET, true);
        Map<String, String> configs = new HashMap<>();
        configs.put("setVpnIp", "127.0.0.1");
        configs.put("setVpnPort", String.valueOf(gateway.port()));
        configs.put("setVpnSecret", SECRET);
        configs.put("addPacketLength", "true");
        VpnFacade.setVpnConfigs(configs);
    }

    @After
    public void tearDown() {
        if (vpn != null && FreewayDataflexEnterpriseVpnService.getInstance() != null) {
            vpn.destroy();
        }
        Injector.get(RunningProcessTimer.class).stopTimer();
        gateway.stop();
        if (driver != null) {
            driver.close();
        }
    }

    @Test
    public void sponsoredAppInFrontStartsTheVpnThroughDummyActivity() throws Exception {
        // The roaming brand's user abroad: the Island Roam SIM roaming on another network, on
        // mobile data; from the launcher through the roaming pack, sign-in and intro to home.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.getActiveNetworkInfo().setRoaming(true);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("21407");
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        StubServer.useAsHttpProxy();
        driver = new StartDriver();
        driver.signInToHome("9171234567");
        // The SDK's answer at the stand-in: the operator sponsored, the user eligible.
        FreewaySdkManager sdk = Injector.get(FreewaySdkManager.class);
        waitFor(sdk::isEligibleForSponsorship, 30000);
        assertEquals("SPONSORED", BackgroundTestSupport.prefs().getString(PreferenceKey.OPERATOR_TYPE, true));

        // The service the sign-in started; an offer claimed and its app installed.
        Intent started = shadowOf(app()).getNextStartedService();
        while (!FreewayManageTimerService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app()).getNextStartedService();
        }
        Robolectric.buildService(FreewayManageTimerService.class, started).create().startCommand(0, 1);
        RunningProcessTimer timer = Injector.get(RunningProcessTimer.class);
        BackgroundTestSupport.claim(CHATTER_CAMPAIGN, CHATTER);
        install(CHATTER, CHATTER_UID);
        BackgroundTestSupport.refreshCatalogueUntil(() -> VpnFacade.getNameMap() != null && VpnFacade.getNameMap().containsKey(CHATTER_UID), 30000);

        waitFor(() -> timer.timerStarted, 30000);

        // The user opens the sponsored app; the VPN still needs the system's consent.
        Intent consent = new Intent("android.net.vpn.SETTINGS");
        ShadowVpnService.setPrepareResult(consent);
        inFront(CHATTER);
        Intent[] dummyIntent = new Intent[1];
        waitFor(() -> (dummyIntent[0] = shadowOf(app()).getNextStartedActivity()) != null
                && dummyIntent[0].getComponent() != null
                && DummyActivity.class.getName().equals(dummyIntent[0].getComponent().getClassName()), 20000);

        ActivityController<DummyActivity> dummy = Robolectric.buildActivity(DummyActivity.class, dummyIntent[0]).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.vpn_connect_header),
                ((TextView) dialog.findViewById(R.id.tv_vpn_connect_header)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        Intent asked = shadowOf(dummy.get()).getNextStartedActivityForResult().intent;
        assertEquals(consent.getAction(), asked.getAction());

        // The user allows it: the VPN service starts and connects.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(dummy.get()).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(dummy.get().isFinishing());
        Intent service = shadowOf(dummy.get()).getNextStartedService();
        assertEquals(FreewayDataflexEnterpriseVpnService.class.getName(), service.getComponent().getClassName());
        vpn = Robolectric.buildService(FreewayDataflexEnterpriseVpnService.class, service).create().startCommand(0, 1);
        waitFor(() -> VpnFacade.getConnectionState() == VpnState.CONNECTED, 20000);
        waitFor(() -> timer.vpnRequestState == RunningProcessTimer.VpnRequestState.CONNECTED, 5000);
        assertEquals(Collections.singletonList(CHATTER), ShadowVpnBuilder.allowed);

        // The app's traffic goes through the gateway and counts for its offer.
        byte[] packet = tcpPacket(40001, 20);
        connectionUids().put(TUN_ADDRESS + ":40001", CHATTER_UID);
        try (FileOutputStream out = new FileOutputStream(ShadowVpnBuilder.tunFile, true)) {
            out.write(packet);
        }
        waitFor(() -> tunLength() == 2 * packet.length, 20000);
        VpnFacade.disconnectVpn();
        waitFor(() -> VpnFacade.getStatsByRange(app(), CHATTER_CAMPAIGN, CHATTER_CONTENT) == 2 * packet.length, 20000);
        // ... and goes up to the server, onto the user's claim.
        JSONObject token = new JSONObject().put("token", BackgroundTestSupport.prefs().getString(PreferenceKey.APP_AUTH_TOKEN, true));
        waitFor(() -> claimedUsage(token) == 2 * packet.length, 30000);
    }

    private static long claimedUsage(JSONObject token) {
        try {
            return BackgroundTestSupport.post("getContentCatalogue", token).getJSONArray("claimedCampaigns").getJSONObject(0).getLong("usage");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void install(String packageName, int uid) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app().getPackageManager()).installPackage(info);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /** The app is the one in front: the usage stats and the running processes say so. */
    private static void inFront(String packageName) {
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now + 86400000L)
                        .setLastTimeUsed(now).build());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                packageName, CHATTER_UID, new String[]{packageName});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /**
     * The VPN workers' cache of the /proc/net lookup (device-side endpoint to uid): the packet's
     * sender is the sponsored app.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Integer> connectionUids() throws Exception {
        java.lang.reflect.Field field = Class.forName("com.meltario.vpn.VpnWorkerBase").getDeclaredField("connectionUids");
        field.setAccessible(true);
        return (Map<String, Integer>) field.get(null);
    }

    private static long tunLength() {
        try {
            return Files.size(ShadowVpnBuilder.tunFile.toPath());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
