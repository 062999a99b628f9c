/*
 * Runs on the handler's thread for each state bundle that RunningProcessTimer.sendStateMessage
 * sends. From it, it decides whether to record an app launch, show the overlay notification, show
 * a sponsored toast or launch the notify activity, and whether to ask the timer to resume the VPN.
 * It keeps no state of its own. It reads and writes the timer's shared fields currentAppName,
 * lastForegroundApp and vpnRequestState, so it acts on whatever request state
 * updateVpnRequestState left earlier in the tick. Nothing happens once the stored auth token is
 * empty.
 */
package com.meltario.smb.backgroundtask;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

class ForegroundAppHandler extends Handler {
    /**
     * Timer whose fields and methods hold every bit of state this handler uses.
     */
    final RunningProcessTimer owner;

    ForegroundAppHandler(RunningProcessTimer owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // The token is read again on each message, so a token cleared after the message was queued
        // still stops all handling.
        String authToken = owner.preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);
        if (TextUtils.isEmpty(authToken)) {
            return;
        }
        // False when sendStateMessage found no sponsored app; then only a pending connect request
        // is resumed and the overlay hidden.
        boolean sponsoredApp = msg.getData().getBoolean("key_is_sponsored_app", false);
        if (sponsoredApp) {
            // Cleared on every sponsored message; it is filled again below only while a connection
            // is requested or live.
            owner.currentAppName = "";
            String packageName = msg.getData().getString("packagename");
            msg.getData().getString("key_top_package_name");
            boolean isVisible = msg.getData().getBoolean("key_is_foreground_app", false);
            // The app counts as visible only when it is in the foreground and is not this app
            // itself, so this app in front takes the not-visible branch.
            final boolean appVisible = isVisible && !TextUtils.equals(packageName, owner.packageName);
            if(appVisible) {
                // Launch, toast and overlay handling apply only while a connection is wanted or
                // live; REQUEST_SENT falls through to the else-if below.
                if(owner.vpnRequestState == RunningProcessTimer.VpnRequestState.CONNECTED ||
                        owner.vpnRequestState == RunningProcessTimer.VpnRequestState.CONNECTING_REQUEST ||
                        owner.vpnRequestState == RunningProcessTimer.VpnRequestState.CONNECT_VPN ) {
                    owner.currentAppName = msg.getData().getString("key_app_name");
                    // lastForegroundApp removes duplicates: while the same app name (ignoring
                    // case) stays in front, later ticks skip everything below until the name is
                    // reset to empty.
                    if (!owner.lastForegroundApp.equalsIgnoreCase(owner.currentAppName)) {
                        // Passes the package name, which handleAppLaunch uses as its session map
                        // key.
                        owner.handleAppLaunch(packageName);
                        owner.lastForegroundApp = owner.currentAppName;
                        // In CONNECT_VPN no connection has been requested yet, so only the overlay
                        // is hidden in the else branch.
                        if (owner.vpnRequestState != RunningProcessTimer.VpnRequestState.CONNECT_VPN) {
                            // The overlay and toast need the VPN to be really connected and the
                            // package to be one of the current campaign keys.
                            if (VpnFacade.getConnectionState() == VpnState.CONNECTED &&
                                    owner.campaignManager.getCampaignKeys().contains(packageName)) {
                                owner.updateOverlay(true);
                                // A stored install-time of -1 is passed as isFree = true; a
                                // missing map or entry only logs.
                                if (FreewayUtils.getInstallTimes() != null && FreewayUtils.getInstallTimes().containsKey(packageName)) {
                                    long timeValue = (Long) FreewayUtils.getInstallTimes().get(packageName);
                                    owner.setAppSponsored(owner.campaignManager.getCampaignDescription(packageName), timeValue == -1);
                                } else {
                                    FileLogger.logInfo(RunningProcessTimer.logTag, "Package to UsageMap is Null so Not Able To Show Sponsor Notification Message");
                                }
                            } else {
                                // The notify activity needs the offer-message preference on, auto
                                // connect off, the VPN not connected, and owner.topPackageName
                                // differing from currentAppName.
                                final boolean notificationAuto = owner.preferences.getBoolean(PreferenceStore.PreferenceKey.SHOW_TURN_ACTIVE_OFFER_MSG, true) &&
                                        !owner.preferences.getBoolean(PreferenceStore.PreferenceKey.AUTO_CONNECT_VPN, true) &&
                                        VpnFacade.getConnectionState() != VpnState.CONNECTED &&
                                        !owner.topPackageName.equalsIgnoreCase(owner.currentAppName);
                                if (notificationAuto) {
                                    Object installTime = FreewayUtils.getInstallTimes() != null ? FreewayUtils.getInstallTimes().get(packageName) : null;
                                    if (installTime != null) {
                                        // A stored value of -1 becomes nonLinked, which
                                        // launchNotifyActivity sends as the isOverpassOffer extra.
                                        boolean nonLinked = ((Long) installTime).longValue() == -1L;
                                        owner.launchNotifyActivity(nonLinked);
                                    } else {
                                        FileLogger.logInfo(RunningProcessTimer.logTag, "Package to UsageMap is Null so Not Able To Show Sponsor Notification Message");
                                    }
                                }
                                // Hidden whether or not the notify activity was launched.
                                owner.updateOverlay(false);
                            }
                        } else {
                            owner.updateOverlay(false);
                        }
                    }
                } else if(owner.vpnRequestState != RunningProcessTimer.VpnRequestState.CONNECT_VPN) {
                    owner.updateOverlay(false);
                }
            } else {
                // The sponsored app is hidden or is this app, so the dialog flag and the de-dup
                // name are reset; the next appearance then counts as a new launch.
                AppUtils.AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(false);
                owner.lastForegroundApp = "";
                msg.getData().getString("key_app_name");
                owner.updateOverlay(false);
            }
            // Runs after the branches above for visible and hidden sponsored apps alike;
            // resumeVpnForApp moves CONNECTING_REQUEST on to REQUEST_SENT or back to CONNECT_VPN.
            if(owner.vpnRequestState == RunningProcessTimer.VpnRequestState.CONNECTING_REQUEST &&
                    !TextUtils.isEmpty(owner.preferences.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true))) {
                // Null for this app's own package makes resumeVpnForApp skip the campaign-key
                // check and setServiceOfferInfo.
                String url = TextUtils.equals(packageName, owner.packageName) ? null : packageName;
                owner.resumeVpnForApp(url);
            }
        } else {
            // With no sponsored app, a pending request still resumes without a package, so auto
            // connect goes ahead with no offer info.
            if (owner.vpnRequestState == RunningProcessTimer.VpnRequestState.CONNECTING_REQUEST) {
                owner.resumeVpnForApp(null);
                owner.updateOverlay(false);
            }else {
                owner.updateOverlay(false);
            }
        }
    }
}
