/*
 * Keeps one shared enabled flag and passes each change of it to VpnFacade.setConnectMode.
 */
package com.meltario.freeway.android.catalog;

import com.d.a.a.LogTags;
import com.meltario.vpn.control.VpnFacade;

public class StatsCollector
{
    private static final StatsCollector instance = new StatsCollector();
    private static final String tag = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "StatsCollectionManager");
    
    private boolean enabled;
    
    public static StatsCollector getInstance()
    {
        return instance;
    }
    
    public void setEnabled(boolean enabled)
    {
        // The facade is called only when the value actually changes, and since the flag starts
        // false, a first call with false never reaches VpnFacade.
        if(this.enabled != enabled)
        {
            this.enabled = enabled;
            
            VpnFacade.setConnectMode(enabled);
        }
    }
}
