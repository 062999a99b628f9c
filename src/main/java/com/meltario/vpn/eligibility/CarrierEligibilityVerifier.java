/*
 * Checks eligibility by sending a manifest through WebApiClient and turning the reply into a
 * verifier state. createRunnable gives the inherited executor a CarrierVerifierTask, which calls
 * checkManifest on each run and calls updateManifest for a second send when checkManifest returns
 * true. Both methods report through the inherited notifyState. On a 401 reply, both stop the
 * schedule and post a token-expired task instead of reporting a state.
 */
package com.meltario.vpn.eligibility;

import android.content.Context;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.d.core.net.Result;
import com.d.core.net.ResultListener;
import com.meltario.vpn.api.WebApiClient;

import org.json.JSONObject;

class CarrierEligibilityVerifier extends EligibilityVerifier {
    private static final String logTag = LogTags.formatMessage(LogModule.VPN_LIB,
            "AttEligibilityVerifier");

    public CarrierEligibilityVerifier(Context context) {
        super(context);
    }

    @Override
    protected Runnable createRunnable() {
        FileLogger.logInfo(logTag, "using Acme getEligibilityRunnable");
        return new CarrierVerifierTask(this);
    }

    /**
     * Sends the manifest and reports the resulting state.
     * @return true if the response asks for the manifest to be sent again
     */
    final boolean checkManifest() {
        // Only the presence of each key is tested, not its value, so isVerified with any value
        // gives MANIFEST_VERIFIED. A verifyManifest key returns true before any state is reported.
        try {
            Result webResult = WebApiClient.sendManifest();
            if (webResult.event == ResultListener.Event.SUCCESS && webResult.data.data != null) {
                if (((JSONObject) webResult.data.data).has("verifyManifest")) {
                    return true;
                }
                if (((JSONObject) webResult.data.data).has("isVerified")) {
                    notifyState(VerifierState.MANIFEST_VERIFIED, null);
                } else {
                    notifyState(VerifierState.MANIFEST_NOT_VERIFIED, null);
                }
            } else if (webResult.arg == 401) {
                // Reached when the reply is not a success with data and its arg is 401. No state
                // is notified, and cancelScheduled leaves the stored state at
                // MANIFEST_NO_STATE_INFO.
                cancelScheduled();
                VpnSettings.postTokenExpired();
            } else {
                notifyState(VerifierState.MANIFEST_NOT_VERIFIED, null);

            }
        } catch (InterruptedException e) {
            // An interrupted send counts as not verified.
            e.printStackTrace();
            notifyState(VerifierState.MANIFEST_NOT_VERIFIED, null);
        }
        return false;
    }

    /**
     * Same mapping as checkManifest, but a verifyManifest key is not checked, so every reply ends
     * either in a notified state or in the 401 token path.
     */
    final void updateManifest() {
        try {
            Result wResult = WebApiClient.sendManifest();
            if (wResult.event != ResultListener.Event.SUCCESS || wResult.data.data == null) {
                if (wResult.arg == 401) {
                    cancelScheduled();
                    VpnSettings.postTokenExpired();
                } else {
                    notifyState(VerifierState.MANIFEST_NOT_VERIFIED, null);
                }
            } else if (((JSONObject) wResult.data.data).has("isVerified")) {
                notifyState(VerifierState.MANIFEST_VERIFIED, null);
            } else {
                notifyState(VerifierState.MANIFEST_NOT_VERIFIED, null);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            notifyState(VerifierState.MANIFEST_NOT_VERIFIED, null);
        }
    }
}
