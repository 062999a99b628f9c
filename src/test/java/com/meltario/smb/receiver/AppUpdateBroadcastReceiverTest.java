package com.meltario.smb.receiver;

import android.content.Intent;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.BackgroundTestSupport;

import org.junit.Test;

import android.content.pm.PackageInfo;
import android.net.Uri;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.smb.appsupport.FreewayUtils;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static com.meltario.smb.BackgroundTestSupport.prefs;
import static com.meltario.smb.BackgroundTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class AppUpdateBroadcastReceiverTest extends BackgroundTestSupport {

    static final String CHATTER = "com.example.chatter";

    @Test
    public void removedSponsoredAppLosesItsInstallRecord() throws Exception {
        BackgroundTestSupport.signIn("63", "9171234567");
        CatalogManager catalog = Injector.get(CatalogManager.class);
        catalog.refreshNow();
        waitFor(() -> !catalog.getReadyCampaigns().isEmpty(), 20000);

        PackageInfo chatter = new PackageInfo();
        chatter.packageName = CHATTER;
        chatter.firstInstallTime = System.currentTimeMillis() - 60000;
        shadowOf(app().getPackageManager()).installPackage(chatter);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CHATTER)));
        waitFor(() -> FreewayUtils.getInstallTime(CHATTER, prefs()) > 0, 5000);

        shadowOf(app().getPackageManager()).deletePackage(CHATTER);
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CHATTER)));
        waitFor(() -> FreewayUtils.getInstallTime(CHATTER, prefs()) == 0, 5000);
        assertFalse(prefs().getString(PreferenceKey.APPS_INSTALLATION_TIME, true).contains(CHATTER));
    }
}
