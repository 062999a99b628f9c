package com.meltario.freeway.android.ui;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home asks for usage access; the user opens the settings from its dialog, grants it and
 * comes back with an offer running: the home shows no alert.
 */
public class UsageAccessTest extends HomeTestBase {

    @Test
    public void grantedUsageAccessWithARunningOfferShowsNoAlert() throws Exception {
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        String app = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app, AppOpsManager.MODE_IGNORED);
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        OffersAndRewardDetailActivity detail = home.openDetail(201, false);
        detail.findViewById(R.id.claimAndInstall).performClick();
        StartDriver.waitFor(() -> HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(201), 30000);
        detail.finish();

        // The home's usage-access dialog opens the settings, where the user grants it.
        home.driver.current = screen;
        Dialog ask = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.setting_usage_ok) != null) {
                ask = dialog;
            }
        }
        assertNotNull(ask);
        ask.findViewById(R.id.setting_usage_ok).performClick();
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app, AppOpsManager.MODE_ALLOWED);

        home.driver.comeBack(screen);
        HomeDriver.pump(500);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String shown = dialog.isShowing() ? StartDriver.texts(dialog.getWindow().getDecorView()) : "";
            assertFalse(shown, shown.contains(screen.getString(R.string.enable_usage_access_help_overlay_msg)));
        }
    }
}
