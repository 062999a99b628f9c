package com.meltario.vpn;

import com.d.a.a.LogTags;
import com.meltario.vpn.api.WebApiClient;
import com.meltario.vpn.eligibility.VpnSettings;

/**
 * System level services to set the state of current VPN session.
 *
 */
class VpnSession{
    static String logTag = LogTags.formatMessage(LogTags.LogModule.VPN_LIB, "VPNSession");
    private static boolean initialized = false;
    private static boolean sessionActive;

    /**
     * Set Session state on the server.
     *
     * @param active whether the current session is in active state.
     */
    public static void setSessionState(boolean active){
        // The server is called for the first request and then only when the requested state
        // differs from the last one sent, and only while VpnSettings.label is set.
        if((!initialized || sessionActive != active) && VpnSettings.label != null){
            try{
                WebApiClient.setSessionState(new SessionStateCallback(null), active);
            }
            catch(InterruptedException e){
                e.printStackTrace();
            }
            // Recorded after the call attempt, so the same state is not sent twice in a row.
            sessionActive = active;
            initialized = true;
        }
    }
}
