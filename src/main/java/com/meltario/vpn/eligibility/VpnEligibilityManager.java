/*
 * Turns verifier states into VPN settings. The manager owns one verifier, either carrier-backed or
 * dummy, and registers itself as that verifier's listener in startManagement. Each new state goes
 * through buildEligibility, which picks a sponsor category, a proxy profile and stats options from
 * the forced flags, the state and the current network, and the result is pushed to the attached
 * VpnController. The forced flags live on the verifier, so they are lost whenever the verifier is
 * recreated.
 */
package com.meltario.vpn.eligibility;

import android.content.Context;

import com.d.core.util.Injector.Component;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.ConnectivityUtil.ConnectionState;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.meltario.vpn.ConnectionProfile;
import com.meltario.vpn.StatsSettings;
import com.meltario.vpn.TrafficCategory;
import com.meltario.vpn.VpnController;
import com.meltario.vpn.eligibility.EligibilityVerifier.StateListener;
import com.meltario.vpn.eligibility.EligibilityVerifier.VerifierState;

public class VpnEligibilityManager implements Component, StateListener {
    private static final String logTag = LogTags.formatMessage(LogModule.VPN_LIB, "EligibilityManager");
    private Context context;
    /**
     * Starts at MANIFEST_IDLE_STATE so that the first real state from the verifier always differs
     * and is applied.
     */
    private VerifierState currentState = VerifierState.MANIFEST_IDLE_STATE;
    private VpnController controller;
    private EligibilityVerifier verifier;
    private boolean sponsored;

    public VpnEligibilityManager(Context context, boolean carrier) {
        this.context = context;
        recreateVerifier(carrier);
    }

    public void setSecondaryForced(boolean value) {
        if (this.verifier != null) {
            this.verifier.setSecondaryForced(value);
        }
    }

    public boolean isSecondaryForced() {
        if (this.verifier != null) {
            return this.verifier.isSecondaryForced();
        }
        return false;
    }

    private void recreateVerifier(boolean carrier) {
        if (this.verifier != null) {
            // The old verifier's schedule is cancelled. The new one has no listener, no schedule
            // and both forced flags false until startManagement and the setters run again.
            this.verifier.cancelScheduled();
        }
        if (carrier) {
            verifier = new CarrierEligibilityVerifier(context);
        } else {
            verifier = new DummyEligibilityVerifier(context);
        }
    }

    public boolean isPrimaryForced() {
        if (this.verifier != null) {
            return this.verifier.isPrimaryForced();
        }
        return false;
    }

    public void setPrimaryForced(boolean value) {
        if (this.verifier != null) {
            // verifier.setPrimaryForced restarts checks only when a task is scheduled. A non-null
            // VpnSettings.label also forces a reschedule here, which starts checks even if none
            // were scheduled.
            verifier.setPrimaryForced(value);
            if (verifier != null && VpnSettings.label != null) {
                this.verifier.reschedule();
            }
        }
    }

    public void startManagement() {
        if (this.verifier != null) {
            this.verifier.setListener(this);
            // The listener is set before rescheduling because the first run starts at once, and a
            // state reported with no listener would be lost.
            this.verifier.reschedule();
        }
    }

    @Override
    public void start3() {
    }

    public void stopManagement() {
        if (this.verifier != null) {
            FileLogger.logInfo(logTag, "stopManagement in Eligibility Manager called");
            // clearListener drops whatever listener is set, whatever the argument.
            this.verifier.clearListener(this);
            this.verifier.cancelScheduled();
            if (this.controller != null) {
                // Fallback category once checks stop: SPONSORED only when the secondary flag is
                // set; a primary flag alone gives NONSPONSORED.
                TrafficCategory category = TrafficCategory.NONSPONSORED;
                if (isSecondaryForced()) {
                    category = TrafficCategory.SPONSORED;
                }
                this.controller.setTrafficCategory(category);
            }
            // Resetting to idle lets the next reported state pass the repeat check after a
            // restart.
            this.currentState = VerifierState.MANIFEST_IDLE_STATE;
        }
    }

    @Override
    public void onStateChanged(VerifierState newState, String message) {
        // Runs on the thread that called notifyState, which for scheduled checks is the executor
        // thread. A repeated state is logged and dropped, so the controller is reconnected only
        // when the state changes.
        if (newState != this.currentState) {
            this.currentState = newState;
            EligibilityInfo eligibility = buildEligibility(this.context, this.currentState);
            // Records whether the latest applied category is SPONSORED; REIMBURSEMENT counts as
            // not sponsored.
            if (eligibility.getSponsorType() == TrafficCategory.SPONSORED) {
                this.sponsored = true;
            } else {
                this.sponsored = false;
            }
            if (this.controller != null) {
                this.controller.connect(eligibility.getProfile(), null);
                this.controller.setTrafficCategory(eligibility.getSponsorType());
                this.controller.setStatsSettings(eligibility.getOptions());
            }
        } else {
            FileLogger.logError(logTag, "CurrentManifest State and new state are equal.");
        }
    }

    /**
     * The controller stored here receives the connect and traffic settings from onStateChanged and
     * stopManagement. removeListener clears it whatever the argument.
     */
    public void setListener(VpnController vpnController) {
        this.controller = vpnController;
    }

    public void removeListener(VpnController vpnController) {
        this.controller = null;
    }

    /**
     * Precedence is secondary forced, then primary forced, then MANIFEST_VERIFIED. These three
     * give SPONSORED and a profile flag of true, using the carrier proxy, the tmp proxy and the
     * carrier proxy in that order. Example: with no flag set, MANIFEST_NOT_VERIFIED on an
     * unmetered network gives NONSPONSORED and a profile on the plain host and port with the flag
     * false.
     */
    public EligibilityInfo buildEligibility(Context context, VerifierState manifestState) {
        String host = null;
        String port = null;
        String mode = null;
        TrafficCategory sponsorType = TrafficCategory.NONSPONSORED;
        ConnectionState state = ConnectivityUtil.getConnectionState(context);
        ConnectionProfile profile = null;
        if (isSecondaryForced()) {
            sponsorType = TrafficCategory.SPONSORED;
            host = VpnSettings.getCarrierProxyHost();
            port = VpnSettings.getCarrierProxyPort();
            mode = VpnSettings.getMode();
            profile = new ConnectionProfile(host, port, mode.getBytes(), true);
        } else if (isPrimaryForced()) {
            sponsorType = TrafficCategory.SPONSORED;
            host = VpnSettings.getTmpProxyHost();
            port = VpnSettings.getTmpProxyPort();
            mode = VpnSettings.getMode();
            profile = new ConnectionProfile(host, port, mode.getBytes(), true);
        } else if (manifestState == VerifierState.MANIFEST_VERIFIED) {
            sponsorType = TrafficCategory.SPONSORED;
            host = VpnSettings.getCarrierProxyHost();
            port = VpnSettings.getCarrierProxyPort();
            mode = VpnSettings.getMode();
            profile = new ConnectionProfile(host, port, mode.getBytes(), true);
        } else {
            // On metered networks: policy not allowed gives
            // NONSPONSORED, not roaming gives REIMBURSEMENT, roaming and sponsored gives
            // REIMBURSEMENT, otherwise NONREIMBURSEMENT. Unmetered stays NONSPONSORED.
            boolean roaming = state.isRoaming();
            if (state.isMetered()) {
                if (!VpnSettings.isPolicyAllowed()) {
                    sponsorType = TrafficCategory.NONSPONSORED;
                } else if (!roaming) {
                    sponsorType = TrafficCategory.REIMBURSEMENT;
                } else if (VpnSettings.isSponsored()) {
                    sponsorType = TrafficCategory.REIMBURSEMENT;
                } else {
                    sponsorType = TrafficCategory.NONREIMBURSEMENT;
                }
            }
            host = VpnSettings.getHost();
            port = VpnSettings.getPort();
            mode = VpnSettings.getMode();
            profile = new ConnectionProfile(host, port, mode.getBytes(), false);
        }
        // The first element is used as the MCC and the second as the MNC.
        String[] mccMnc = state.getMccMnc();
        StatsSettings options = new StatsSettings();
        // The stats flags mirror the network's metered and roaming state.
        options.setMetered(state.isMetered());
        options.setRoaming(state.isRoaming());
        if (mccMnc != null && mccMnc.length > 0) {
            options.setMcc(mccMnc[0]);
            options.setMnc(mccMnc[1]);
        }
        return new EligibilityInfo(profile, sponsorType, options);
    }

    /**
     * Holds the three values buildEligibility hands to onStateChanged; nothing changes them after
     * construction.
     */
    private class EligibilityInfo {
        private ConnectionProfile profile;
        private StatsSettings options;
        private TrafficCategory sponsorType;

        public EligibilityInfo(ConnectionProfile profile, TrafficCategory sponsorType, StatsSettings options) {
            this.profile = profile;
            this.sponsorType = sponsorType;
            this.options = options;
        }

        public ConnectionProfile getProfile() {
            return this.profile;
        }

        public TrafficCategory getSponsorType() {
            return this.sponsorType;
        }

        public StatsSettings getOptions() {
            return options;
        }
    }

    /**
     * Swaps the verifier type. startManagement must be called again, because the new verifier has
     * no listener and no schedule.
     */
    public void setEligibility(boolean carrier) {
        FileLogger.logInfo(logTag, "*********** setEligibility in Eligibility Verifier************");
        recreateVerifier(carrier);
    }
}
