package com.meltario.freeway.android;

import com.d.core.util.Injector;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.vpn.usage.UsageRecord;

/**
 * The sponsored session of a web offer shown inside the app: while it is connected, the app's
 * own traffic counts against the campaign (the background service adds getVpnSession to the VPN
 * usage map when the catalogue state is published again).
 */
public class VpnSessionManager {

    private static VpnSessionManager instance;
    private CatalogData.Content campaign;
    private boolean connected = false;

    private VpnSessionManager() {
    }

    public static synchronized VpnSessionManager getInstance() {
        if (instance == null) {
            instance = new VpnSessionManager();
        }
        return instance;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void connect(CatalogData.Content campaign) {
        if (campaign == null) {
            return;
        }
        this.campaign = campaign;
        this.connected = true;
        republish();
    }

    public void disconnectIfConnected() {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = connected;
            connected = false;
        }
        if (wasConnected) {
            republish();
        }
    }

    public synchronized void reset() {
        connected = false;
        campaign = null;
    }

    /** The usage key of the session: the content id of the campaign. */
    public synchronized String getServerIdText() {
        return campaign != null ? String.valueOf(campaign.getFirstContentId()) : null;
    }

    /** The campaign id of the session. */
    public synchronized int getServerPort() {
        return campaign != null ? campaign.getId() : 0;
    }

    public synchronized UsageRecord getVpnSession() {
        if (!connected || campaign == null) {
            return null;
        }
        Integer contentId = campaign.getFirstContentId();
        return new UsageRecord(contentId != null ? contentId : 0, campaign.getId(), campaign.getStartTime(),
                campaign.getEndTime(), campaign.getUsageLimitBytes());
    }

    private void republish() {
        Injector.get(CatalogManager.class).notifyNoChange();
    }
}
