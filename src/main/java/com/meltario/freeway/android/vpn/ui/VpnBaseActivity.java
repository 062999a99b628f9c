/*
 * Drives VPN start and stop through VpnFacade and handles the system authorization result.
 * onCreate must run first because it loads the PreferenceStore and the auth token that connectVpn
 * needs. connectOrDisconnectVpn then dispatches on the current VpnState. A connect either shows
 * the restart alert on API 21 or applies one-time per-app setup and metadata and calls
 * VpnFacade.connectVpn with request code 222. onActivityResult turns the result of that request
 * into a service start or a reset of the request state.
 */
package com.meltario.freeway.android.vpn.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.a.a.ConnectivityUtil;
import com.d.core.util.Injector;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.StatusNotifyManager;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.smb.backgroundtask.RunningProcessTimer;
import com.meltario.vpn.FreewayDataflexEnterpriseVpnService;
import com.meltario.vpn.control.StateListener;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;
import com.meltario.vpn.eligibility.ExpiryCallback;
import com.meltario.vpn.eligibility.VpnSettings;
import com.meltario.vpn.eligibility.VpnEventListener;

import java.util.HashMap;
import java.util.Map;

public abstract class VpnBaseActivity extends BaseActivity implements StateListener, VpnEventListener, ExpiryCallback {

    private static final String TAG3 = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "FreewayVpnBaseActivity");
    /**
     * Read once in onCreate and passed to every connect call; it is not refreshed while the
     * activity lives.
     */
    private String token;
    /**
     * Optional; every use of it is null-checked.
     */
    DialogCloseListener listener;
    /**
     * Set by subclasses through setFinishPending and consumed once, when connectOrDisconnectVpn
     * finds a transition already in progress.
     */
    private boolean finishPending = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings2 = Injector.get(PreferenceStore.class);
        token = settings2.getString(PreferenceStore.PreferenceKey.APP_AUTH_TOKEN, true);

    }

    public void setListener(DialogCloseListener listener) {
        this.listener = listener;
    }

    /**
     * This method connects or disconnects the vpn connection based on the state of VPN connection
     * State details can be find from VpnState class
     */
    public void connectOrDisconnectVpn() {
        FileLogger.logInfo(TAG3, "connectOrDisConnectVpn");
        // IDLE and any state not listed below start a connection, and CONNECTED disconnects.
        // CONNECTING or DISCONNECTING leave the VPN alone and at most finish the activity.
        VpnState vpnState = VpnFacade.getConnectionState();

        if (vpnState == VpnState.IDLE) {
            connectVpn();
        } else if (vpnState == VpnState.CONNECTING || vpnState == VpnState.DISCONNECTING) {
            if (finishPending) {
                FileLogger.logInfo(TAG3,"finishing SmbvpnBaseActivity");
                // Cleared before finish so that the pending finish happens only once.
                finishPending = false;
                finish();
            }
        } else if (vpnState == VpnState.CONNECTED) {
            VpnFacade.disconnectVpn();
        } else {
            connectVpn();
        }

    }


    protected void setFinishPending() {
        finishPending = true;
    }

    /**
     * connects to VPN
     */


    private void connectVpn() {
        // On API 21 (LOLLIPOP), while the restart preference is still set, the alert is shown
        // instead of connecting. RestartDialogClickListener clears the preference, so the next
        // attempt connects.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && settings2.getBoolean(PreferenceKey.IS_NEEDED_TO_SHOW_DEVICE_RESTART_MESSAGE, true)) {
            dialogManager.showOkDialog(getString(R.string.dialog_header_alert), getString(R.string.restart_device_to_use_sponsored_data), 526, new RestartDialogClickListener(this));
        } else {
            FileLogger.logInfo(TAG3, "VpnBase.connectVpn is called from SmbVpnBaseActivity");
            // Per-app settings and metadata are handed to VpnFacade before the connect call.
            applyPerAppSettings();
            setVpnMetadata();
            // 222 is the request code that onActivityResult matches. This activity fills the three
            // listener parameters, which its implemented interfaces allow.
            VpnFacade.connectVpn(this, 222, token, this, this, this);
        }
    }


    private void setVpnMetadata() {
        // Sends FREEWAY as the product name to the VPN SDK
        Map<String, String> vpnMetaData = new HashMap<>();
        vpnMetaData.put("productName", "FREEWAY");
        VpnFacade.setVpnConfigs(vpnMetaData);
    }

    private void applyPerAppSettings() {
        // The block runs only while FreewayUtils.isLoaded is false. The flag is set before the
        // work, so later calls skip it even if a step below throws.
        if (!FreewayUtils.isLoaded()) {


            FileLogger.logInfo(TAG3, "Value is set");
            FreewayUtils.setLoaded(true);
            Map<String, String> perAppPreference = new HashMap<>();
            // The boolean is sent as the text "true" or "false".
            perAppPreference.put("perAppMetaDataActiveStatus", String.valueOf(settings2.getBoolean(PreferenceKey.IS_PER_APP_META_DATA, true)));
            VpnFacade.setPreferenceValues(perAppPreference);
            // Only when device-wide VPN is on and isOverpass is true is VPN use turned off through
            // VpnSettings.setAllowed(false); otherwise the setting is left as it is.
            if (settings2.getBoolean(PreferenceKey.DEVICE_WIDE_VPN, true)) {
                if (FreewayUtils.isOverpass()) {
                    VpnSettings.setAllowed(false);
                }
            }
        }

    }


    /**
     * Callback after the VPN authorization dialog; starts the VPN service when the
     * request was accepted and the device is connected.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FileLogger.logError(TAG3, "onActivityResult : Request : " + requestCode + "\nResult = " + resultCode + "\nData = " + data);

        // Only request 222 is handled; any other code is just logged.
        switch (requestCode) {
            case 222:
                if (resultCode == RESULT_OK) {
                    // If the request is accepted but the device is offline, the service is not
                    // started and the request state is reset instead.
                    boolean isConnected = ConnectivityUtil.isConnected();
                    if (isConnected) {
                        this.startService(new Intent(this, FreewayDataflexEnterpriseVpnService.class));
                        FileLogger.logInfo(TAG3, "Starting Service from onActivityResult");
                    } else {
                        Injector.get(RunningProcessTimer.class).resetVpnRequestState();

                    }
                } else {
                    // If authorization is refused or cancelled, the close listener is told and the
                    // request state is reset.
                    if (listener != null) {
                        listener.onDialogClosed();
                    }

                    Injector.get(RunningProcessTimer.class).resetVpnRequestState();
                }
                break;
        }

    }

    @Override
    public void onExpiry() {
        //service has been started, register with status notifier
        FileLogger.logInfo(TAG3, "onServiceStarted is called");
        StatusNotifyManager.getInstance().registerListener();
    }

    /**
     * Lets other classes, such as VpnConnectCancelListener, tell the close listener that the
     * dialog is done.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onDialogClosed();
        }
    }

    /**
     * Set through setListener and invoked by onActivityResult, RestartDialogClickListener and
     * notifyListener.
     */
    public interface DialogCloseListener {
        void onDialogClosed();

    }

    /**
     * UI hooks that each subclass must supply; DummyActivity leaves them all empty.
     */
    public abstract void setShadowVisible(boolean isEligible);

    public abstract void onSearchToggled(boolean isVisible);

    public abstract void setFaderVisible(boolean isFaderOn);

    public abstract void onResumeExtra();

    public abstract void stopRewards();

    public abstract void clearSearch();


}
