package com.meltario.freeway.android.ui;

import android.net.ConnectivityManager;
import android.view.View;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.EarnedBytesUploader;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static com.meltario.freeway.android.ui.HomeDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a SIM of an operator that is not sponsored, the SDK's answer makes the user NON_SPONSORED:
 * the home's running counter, driven by the background ticker, earns bytes, and
 * EarnedBytesUploader sends them to the server.
 */
public class RunningCounterTest extends HomeTestBase {

    @Test
    public void nonSponsoredUserEarnsBytesThatAreUploaded() throws Exception {
        // Another brand's US user on Other Mobile's SIM, on mobile data, signed in.
        Brand.brand = Brand.BrandType.MELTARIO;
        HomeDriver.usUser();
        HomeDriver.sim = "21407";
        HomeDriver.device();
        StartDriver.network(ConnectivityManager.TYPE_MOBILE, true);
        HomeDriver.signIn();
        // The service the sign-in starts: for a US user it starts the SDK, then the ticker.
        AppUtils.startServiceCompat(RuntimeEnvironment.getApplication(), FreewayManageTimerService.class);
        Robolectric.buildService(FreewayManageTimerService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        StartDriver.waitFor(() -> "NON_SPONSORED".equals(prefs().getString(PreferenceKey.OPERATOR_TYPE, true)), 30000);

        FreewayCategoryActivity screen = home.openHome();
        StartDriver.waitFor(() -> prefs().getLong(PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, true) > 0, 30000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.counter_container).getVisibility());

        EarnedBytesUploader uploader = Injector.get(EarnedBytesUploader.class);
        boolean[] done = new boolean[1];
        uploader.setListener(source -> done[0] = true);
        uploader.startUploadTimer();
        StartDriver.waitFor(() -> done[0], 30000);
        assertEquals(0, prefs().getLong(PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, true));
    }
}
