package com.meltario.smb.backgroundtask;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.meltario.freeway.android.AppUtils;
import com.meltario.smb.BackgroundTestSupport;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.eligibility.VpnSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.meltario.smb.BackgroundTestSupport.app;
import static com.meltario.smb.BackgroundTestSupport.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * A claimed sponsored offer whose app gets installed: the package receiver asks for the catalogue
 * again, and the timer service puts the app's uid into the VPN's lists.
 */
public class SponsoredUidListsTest extends BackgroundTestSupport {

    static final String CHATTER = "com.example.chatter";
    static final int CHATTER_UID = 10123;
    static final int CHATTER_CONTENT = 101;
    static final int CHATTER_CAMPAIGN = 201;

    @Test
    public void installedAppOfAClaimedOfferGetsItsUidIntoTheVpnLists() throws Exception {
        BackgroundTestSupport.signIn("63", "9171234567");
        AppUtils.startServiceCompat(app(), FreewayManageTimerService.class);
        Robolectric.buildService(FreewayManageTimerService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);

        BackgroundTestSupport.claim(CHATTER_CAMPAIGN, CHATTER);
        // Not installed yet: nothing to tunnel for it.
        assertFalse(VpnFacade.getNameMap() != null && VpnFacade.getNameMap().containsKey(CHATTER_UID));

        PackageInfo chatter = new PackageInfo();
        chatter.packageName = CHATTER;
        chatter.applicationInfo = new ApplicationInfo();
        chatter.applicationInfo.packageName = CHATTER;
        chatter.applicationInfo.uid = CHATTER_UID;
        shadowOf(app().getPackageManager()).installPackage(chatter);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CHATTER)));

        BackgroundTestSupport.refreshCatalogueUntil(() -> VpnFacade.getNameMap() != null && VpnFacade.getNameMap().containsKey(CHATTER_UID), 30000);
        assertEquals(CHATTER, VpnFacade.getNameMap().get(CHATTER_UID));
        assertEquals(Integer.valueOf(CHATTER_CONTENT), VpnSettings.getPortMap().get(CHATTER_UID));
        assertEquals(CHATTER_CAMPAIGN, VpnFacade.getSessionMap().get(CHATTER).getCampaignId());
    }
}
