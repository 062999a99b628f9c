package com.meltario.freeway.android.ui;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.RewardCompletionTracker;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.fragments.OfferCategoryListFragment;
import com.meltario.freewaysdk.android.OperatorType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A sponsored-install reward: claimed from its row, tapped again, its apk downloaded from the
 * stand-in through the install dialogs, handed to the installer and cleared once the package is added;
 * once opened it is converted as a partial reward, which stays active.
 */
public class AppDownloadDialogTest extends HomeTestBase {

    private static final String NEWS = "com.example.news";
    @Test
    public void sponsoredInstallIsDownloadedInstalledAndCleared() throws Exception {
        // The stand-in's catalogue with the install reward's app (Daily News) as a sponsored install:
        // only rewards have target apps, and only those rows reach the sponsored-install path.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/catalogue.json").toPath()), StandardCharsets.UTF_8));
        JSONArray contents = data.getJSONArray("contents");
        for (int i = 0; i < contents.length(); i++) {
            if (contents.getJSONObject(i).getInt("id") == 103) {
                contents.getJSONObject(i).put("sponsoredInstall", true).put("allowStoreSignedOnly", false);
            }
        }
        File catalogue = File.createTempFile("catalogue", ".json");
        catalogue.deleteOnExit();
        Files.write(catalogue.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", catalogue.getPath());

        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        Injector.get(FreewaySdkManager.class).onOperatorDetected(3006, true, OperatorType.SPONSORED);
        home.driver.fragment(OfferCategoryListFragment.class).onRefresh();
        // No usage access yet; installing from this app is allowed.
        AppOpsManager ops = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);

        // A tap on the reward's row (scrolled to) claims it; then its featured page's Install
        // starts the install.
        StartDriver.waitFor(() -> {
            RecyclerView list = (RecyclerView) find(screen.findViewById(R.id.offer_view_pager),
                    v -> v instanceof RecyclerView && v.isShown());
            int row = HomeDriver.ids(AppUtils.OfferCategory.CURRENT).indexOf(301);
            if (list != null && row >= 0) {
                list.scrollToPosition(row);
            }
            return find(screen.getWindow().getDecorView(), R.id.reward_btn_container_rl) != null;
        }, 30000);
        tap(screen, R.id.reward_btn_container_rl);
        StartDriver.waitFor(() -> HomeDriver.pendingRewards().length() == 1, 30000);
        tap(screen, R.id.openForSponsoredReward);

        Dialog download = StartDriver.latestDialog();
        download.findViewById(R.id.freeway_download_icon).performClick();
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/" + NEWS + ".apk");
        StartDriver.waitFor(() -> StartDriver.latestDialog() != download && StartDriver.latestDialog().findViewById(R.id.continue_button_text).isShown(), 30000);
        assertTrue(apk.length() > 0);
        StartDriver.latestDialog().findViewById(R.id.continue_button_text).performClick();

        Intent installer = shadowOf(screen).getNextStartedActivity();
        while (installer != null && !Intent.ACTION_VIEW.equals(installer.getAction())) {
            installer = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().toString().endsWith("/" + NEWS + ".apk"));

        // The installer adds the package; the broadcast ends the pending install and drops the file.
        PackageInfo info = new PackageInfo();
        info.packageName = NEWS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NEWS));
        for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(added, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), added);
        }
        StartDriver.waitFor(() -> !apk.exists(), 30000);

        // Opened, the sponsored install converts the reward partially; the next catalogue keeps the
        // partial reward active until the server ends it, 30 days after the claim.
        Injector.get(RewardCompletionTracker.class).checkPackage(NEWS, false);
        StartDriver.waitFor(() -> "PARTIAL".equals(HomeDriver.pendingRewards().optJSONObject(0).optString("status")), 30000);
        home.driver.fragment(OfferCategoryListFragment.class).onRefresh();
        StartDriver.waitFor(() -> HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(301)
                && HomeDriver.offers(AppUtils.OfferCategory.ACTIVE).get(0).isPartial(), 30000);
        CatalogData.Content reward = HomeDriver.offers(AppUtils.OfferCategory.ACTIVE).get(0);
        assertEquals(reward.getClaimedTime() + 2592000000L, reward.getEndTime(), 1000);
    }

    /** Taps the button with this id on the Daily News reward's row or page, once shown. */
    private static void tap(FreewayCategoryActivity screen, int id) {
        View[] button = new View[1];
        StartDriver.waitFor(() -> (button[0] = find(screen.getWindow().getDecorView(), id)) != null, 30000);
        button[0].performClick();
    }

    /** The shown view with this id on the Daily News reward's row or page. */
    private static View find(View view, int id) {
        return find(view, v -> v.getId() == id && v.isShown()
                && StartDriver.texts((View) v.getParent()).contains("Daily News"));
    }
}
