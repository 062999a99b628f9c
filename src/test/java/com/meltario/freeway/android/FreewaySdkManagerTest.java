package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freewaysdk.android.EligibilityStatusListener;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.stubs.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class FreewaySdkManagerTest extends ServerTestBase {

    @Test
    public void initializingTheSdkOpensTheSessionAndRemembersTheOperator() throws Exception {
        signedIn("1", "5550010");
        StubServer.trustOwnCertificate();
        String host = StubServer.hostPort();
        com.meltario.freewaysdk.android.web.ApiUrls.setGenericHost(host);
        com.meltario.freewaysdk.android.web.ApiUrls.setConnectorHost(host);
        com.meltario.freewaysdk.android.web.ApiUrls.setAttHost(host);
        com.meltario.freewaysdk.android.web.ApiUrls.setBaseUrl(host);
        StubServer.useAsHttpProxy();
        Context context = ContextApplication.getContext();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("310410");
        shadowOf(telephony).setSimOperator("310410");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        prefs.putString(PreferenceKey.ELIGIBILITY_LOGIC_TYPE_ARRAY, "[2]", true);

        FreewaySdkManager sdk = Injector.get(FreewaySdkManager.class);
        final List<ErrorCode> results = new ArrayList<>();
        sdk.initializeSdk(new EligibilityStatusListener() {
            @Override
            public void onStatusChanged(ErrorCode errorCode) {
                results.add(errorCode);
            }

            @Override
            public void onTaskChanged(Future<?> future) {
            }
        });
        AppTestSupport.await(() -> !results.isEmpty());

        assertEquals(ErrorCode.NONE, results.get(0));
        assertTrue(sdk.isSdkInitialized());
        AppTestSupport.await(() -> prefs.getString(PreferenceKey.OPERATOR_INFO, true) != null);
        JSONObject operator = new JSONObject(prefs.getString(PreferenceKey.OPERATOR_INFO, true));
        assertEquals("310", operator.getString("mcc"));
        assertEquals("410", operator.getString("mnc"));
        assertTrue(sdk.checkOperatorInfoMatch());

        sdk.stopSdk();
        assertEquals(false, sdk.isSdkInitialized());
    }
}
