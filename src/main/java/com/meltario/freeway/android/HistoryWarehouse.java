package com.meltario.freeway.android;

import android.content.Context;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the last time each campaign was shown, keyed by campaign ID.
 */
public class HistoryWarehouse  implements Injector.Component {
    private static final String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "HistoryWarehouse");

    /** A collection of preferences with your campaign history data store **/
    protected CampaignPreferenceCache historyStore;

    private PreferenceStore preferences;
    private Context context;

    private List <Object> pendingEntries = new ArrayList <> ();

    public HistoryWarehouse (Context context) {
        this.context = context;
    }

    @Override
    public void start3() {
        preferences = Injector.get(PreferenceStore.class);
        historyStore = Injector.get(CampaignPreferenceCache.class);
    }

    /**
     * records the current time as the show time of the campaign
     *
     * @param cid the campaign ID
     */
    public void recordShownTime(int cid) {
        // The key is the decimal campaign ID, e.g. 42 becomes "42"; the value is epoch
        // milliseconds.
        historyStore.setValue(String.valueOf(cid), System.currentTimeMillis());
    }


    /**
     * get the time the campaign was last shown
     *
     * @param cid the campaign ID
     */
    public long getLastShownTime(int cid) {
        return historyStore.getValue(String.valueOf(cid));
    }


}
