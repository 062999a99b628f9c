/*
 * Reacts to check changes from the settings screen's switches and checkboxes, routing each by view
 * id to code that persists the new value in the fragment's preference store and passes it on to
 * the VPN layer, session manager, catalog or app environment. All state it reads or changes
 * belongs to the BaseSettingsFragment given at construction: its views, settings, controllers and
 * activity. When a change is not allowed (SDK not initialized, not eligible, no connection, VPN in
 * a transitional state, test phone), the control is flipped back with its listener detached so the
 * revert does not re-enter this method, and a toast or dialog explains why. Some branches have
 * wider effects: reinitializing the application, disconnecting or stopping the VPN, or deleting a
 * stats file.
 */
package com.meltario.freeway.android.ui.settings;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.a.a.ConnectivityUtil;
import com.d.a.a.FileLogger;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.CarrierInfo;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.EnvironmentMode;
import com.meltario.freeway.android.FreewayConfig;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.util.StepListener;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.ErrorCode;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.eligibility.VpnSettings;
import com.meltario.vpn.control.VpnState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private listener shared by many settings controls. It keeps no state of its own and
 * works entirely through the fragment it was built with.
 */
class SettingsSwitchListener implements CompoundButton.OnCheckedChangeListener {

    /**
     * Owning fragment. Every branch reads its views, settings store and controllers, so it must be
     * set before any control is wired to this listener.
     */
    final BaseSettingsFragment fragment;

    /**
     * Stores the fragment without copying or checking it. A null fragment would only fail at the
     * first check change.
     */
    SettingsSwitchListener(BaseSettingsFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Called after a control's checked state has already changed, so isChecked is the new value.
     * Branches that refuse a change must undo it themselves.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A view id matching no branch is silently ignored.
        int viewId = buttonView.getId();
        if (viewId == R.id.switch_simulation) {
            // Simulation may only change once the SDK is initialized. Otherwise the switch is
            // reverted in the else branch below.
            if (fragment.vpnController.isSdkInitialized()) {
                fragment.settings.putBoolean(PreferenceStore.PreferenceKey.SIMULATE_NETWORK, isChecked, true);
                if (!isChecked) {
                    fragment.simulationRadioGroup.setVisibility(View.GONE);
                    // Turning simulation off resets the stored network index, the carrier, the
                    // simulation metadata and the controller's simulated network to 0 together, so
                    // none of them keeps a stale selection.
                    fragment.settings.putInt(PreferenceStore.PreferenceKey.SIMULATE_NETWORK_NAME, 0, true);
                    CarrierInfo.setCarrier(CarrierInfo.Carrier.NONE);
                    fragment.simulationManager.setMetaData((StepListener) null);
                    fragment.vpnController.simulateNetwork(0);
                } else {
                    fragment.simulationRadioGroup.setVisibility(View.VISIBLE);
                    // Turning simulation on only shows the radio group and lets the fragment apply
                    // whichever network is currently chosen.
                    fragment.applySimulationNetwork();
                }
            } else {
                // Calling setChecked with the listener attached would fire onCheckedChanged again.
                // The listener is detached first, then the fragment's checkChangeListener is
                // reattached.
                fragment.simulationSwitch.setOnCheckedChangeListener(null);
                fragment.simulationSwitch.setChecked(!isChecked);
                fragment.simulationSwitch.setOnCheckedChangeListener(fragment.checkChangeListener);
                fragment.showToast(fragment.getResources().getString(R.string.sdk_not_initialize));
            }
        } else if (viewId == R.id.check_force_eligible) {
            // The preference is written before forceEligible is attempted. On any result other
            // than ErrorCode.NONE, both the checkbox and the stored value are rolled back to the
            // old state.
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, isChecked, true);
            final ErrorCode errorCode = fragment.vpnController.forceEligible(isChecked);
            if (ErrorCode.NONE != errorCode) {
                fragment.showToast(fragment.getResources().getString(R.string.force_eligible_message));
                fragment.forceEligibleCheck.setOnCheckedChangeListener(null);
                fragment.forceEligibleCheck.setChecked(!isChecked);
                // Rewrites the stored value to match the reverted checkbox, so the UI and the
                // preferences stay consistent after a failure.
                fragment.settings.putBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, !isChecked, true);
                fragment.forceEligibleCheck.setOnCheckedChangeListener(this);
            }
            // Offers are reloaded and eligibility refreshed whether or not forceEligible
            // succeeded.
            fragment.sessionManager.reloadOffers();
            fragment.sessionManager.refreshEligibility();
        } else if (viewId == R.id.add_via_Header) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.APP_ADD_VIA_HEADER, isChecked, true);
        } else if (viewId == R.id.should_consider_operator_id) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.SHOULD_CONSIDER_OPERATOR_ID, isChecked, true);
        } else if (viewId == R.id.notify_on_wifi) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.NOTIFY_ON_WIFI, isChecked, true);
        } else if (viewId == R.id.auto_turn_on_vpn) {
            Log.d(BaseSettingsFragment.TAG, "Auto turn on vpn is Checked: " + isChecked);
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.AUTO_CONNECT_VPN, isChecked, true);
        } else if (viewId == R.id.location_restriction) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.ENABLE_LOCATION_SETTINGS, isChecked, true);
            // Besides storing the flag, the catalog manager from the Injector is told about the
            // change so it can react to it.
            CatalogManager catalogManager = Injector.get(CatalogManager.class);
            catalogManager.onEligibilityChanged(isChecked);
        } else if (viewId == R.id.use_production_server) {
            // Order matters here. The environment mode and the IS_PRODUCTION preference are
            // updated first, then the API URL is computed from the settings, then the endpoint is
            // set on VpnFacade, and only then is the application reinitialized.
            EnvironmentMode.setProduction(isChecked);
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.IS_PRODUCTION, isChecked, true);
            String apiUrl = ApiUrls.getApiUrlDefault(fragment.settings);
            // Resets the stored app key to the config default on every production toggle, in
            // either direction.
            fragment.settings.putString(PreferenceStore.PreferenceKey.SANDBOX_KEY, FreewayConfig.getDefaultAppKey(), true);

            VpnFacade.setCustomEndpoint(apiUrl);
            ((BaseFreewayApplication) fragment.getActivity().getApplication()).reinitialize(true);
        } else if (viewId == R.id.per_app_stats) {
            // Only act when the new value differs from the stored setting
            if (fragment.settings.getBoolean(PreferenceStore.PreferenceKey.IS_PER_APP_META_DATA, true) != isChecked) {
                // IDLE is treated as the disconnected state. Any other VpnState falls into the
                // else branch further down, and the change is refused.
                boolean isConnectedDisconnected = VpnFacade.getConnectionState() == VpnState.CONNECTED || VpnFacade.getConnectionState() == VpnState.IDLE;
                // Logs the decision input so a refused toggle can be traced in the file log.
                FileLogger.logWarning(BaseSettingsFragment.TAG, "isConnectedDisconnected:" + isConnectedDisconnected);
                if (isConnectedDisconnected) { //if vpn in connected or disconnected state
                    //If not eligible to show data stats
                    if (!fragment.vpnController.isEligibleForSponsorship()) {
                        // Refused because the user is not eligible for sponsorship: the checkbox
                        // is restored to its previous value (isChecked ? false : true is simply
                        // !isChecked) without re-entering this method, then an alert is shown and
                        // the error reported.
                        fragment.perAppStatsCheck.setOnCheckedChangeListener(null);
                        fragment.perAppStatsCheck.setChecked(isChecked ? false : true);
                        fragment.perAppStatsCheck.setOnCheckedChangeListener(this);
                        ((BaseActivity) fragment.activity).dialogManager.showOkDialog(fragment.getResources().getString(R.string.dialog_header_alert), fragment.getResources().getString(R.string.dialog_not_eligible_for_sponsorship), 2020);
                        ErrorReporter.getInstance().reportError(R.string.dialog_not_eligible_for_sponsorship, R.string.error_cause_ineligible_for_setting_app_per_meta_data);
                    } else { //if eligible to show data stats 
                        // Eligible case: the new metadata mode is applied, and then the VPN is
                        // stopped if active, so the next connection starts with the new setting.
                        fragment.setPerAppMetaData(isChecked);
                        fragment.stopVpnIfActive();
                        FileLogger.logInfo(BaseSettingsFragment.TAG, "per App meta data set.:" + isChecked);
                    }
                } else { // if vpn in neither connected nor disconnected state
                    // Same revert as above, but the reason is the VPN's transitional state,
                    // reported with its own cause string.
                    fragment.perAppStatsCheck.setOnCheckedChangeListener(null);
                    fragment.showToast(fragment.getResources().getString(R.string.connect_disconnect_state));
                    fragment.perAppStatsCheck.setChecked(isChecked ? false : true);
                    fragment.perAppStatsCheck.setOnCheckedChangeListener(this);
                    ErrorReporter.getInstance().reportError(R.string.dialog_not_eligible_for_sponsorship, R.string.error_cause_vpn_connecting_disconnecting_setting_app_per_meta_data);
                }
            }
        } else if (viewId == R.id.switch_launch_service) {
            // Holds the metrics properties. It is only filled and sent on the paths that actually
            // change the tunnel state.
            Map<String, Object> params = new HashMap<>();
            // When showAutoConnect is true, the switch toggles the VPN directly. When it is false,
            // the switch only stores the auto-connect preference (see the else branch).
            if (fragment.showAutoConnect) {
                ConnectivityUtil.ConnectionState connectionState = ConnectivityUtil.getConnectionState(fragment.activity);
                // With no connection, the toggle is reverted. At this point
                // launchServiceSwitch.isChecked() equals isChecked, so negating it restores the
                // old state.
                if (connectionState == ConnectivityUtil.ConnectionState.NOT_CONNECTED || connectionState == ConnectivityUtil.ConnectionState.NO_CONNECTION) {
                    fragment.launchServiceSwitch.setOnCheckedChangeListener(null);
                    fragment.launchServiceSwitch.setChecked(!fragment.launchServiceSwitch.isChecked());
                    fragment.launchServiceSwitch.setOnCheckedChangeListener(this);
                    fragment.showToast(fragment.getResources().getString(R.string.dialog_no_internet_connection_message));
                } else if (fragment.vpnController.isEligibleForSponsorship()) {
                    if (fragment.sessionManager.hasActiveOffer()) {
                        ((VpnBaseActivity) fragment.activity).setListener(fragment);
                        ((VpnBaseActivity) fragment.activity).connectOrDisconnectVpn();
                        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
                        if (isChecked) {
                            // The same FREEWAY_TUNNEL_SWITCH event is sent either way. Only
                            // on_or_off differs: "1" when turned on, "0" when turned off.
                            params.put(MetricsTracker.EventParam.on_or_off.toString(), "1");
                            metricsTracker.trackEventWithProperties(MetricsTracker.EventType.FREEWAY_TUNNEL_SWITCH, params);
                        } else {
                            params.put(MetricsTracker.EventParam.on_or_off.toString(), "0");
                            metricsTracker.trackEventWithProperties(MetricsTracker.EventType.FREEWAY_TUNNEL_SWITCH, params);
                        }
                    } else {
                        // Eligible but with no active offer: revert the switch and tell the user
                        // that at least one offer must be active.
                        fragment.launchServiceSwitch.setOnCheckedChangeListener(null);
                        fragment.launchServiceSwitch.setChecked(fragment.launchServiceSwitch.isChecked() ? false : true);
                        fragment.launchServiceSwitch.setOnCheckedChangeListener(this);
                        ((BaseActivity) fragment.activity).dialogManager.showOkDialog(fragment.getResources().getString(R.string.dialog_header_alert), fragment.getResources().getString(R.string.at_least_one_offer_must_be_active), 2020);
                    }
                } else {
                    // Not eligible: the switch is always reverted first. The dialog then shows the
                    // first reason that matches, in this order: Wi-Fi connected, stored
                    // RECENT_OPERATOR_ID of -1, roaming, no active offer, and otherwise the
                    // generic not-eligible message.
                    fragment.launchServiceSwitch.setOnCheckedChangeListener(null);
                    fragment.launchServiceSwitch.setChecked(fragment.launchServiceSwitch.isChecked() ? false : true);
                    fragment.launchServiceSwitch.setOnCheckedChangeListener(this);
                    DialogManager dialogManager = ((BaseActivity) fragment.activity).dialogManager;
                    if (AppUtils.isWifiConnected()) {
                        dialogManager.showOkDialog(fragment.getResources().getString(R.string.dialog_header_alert), fragment.getResources().getString(R.string.sponsored_data_is_only_available_through_a_cellular_connection), 2020);
                    } else if (fragment.settings.getInt(PreferenceStore.PreferenceKey.RECENT_OPERATOR_ID, true) == -1) {
                        dialogManager.showOkDialog(fragment.getResources().getString(R.string.dialog_header_alert), fragment.getResources().getString(R.string.you_are_not_connected_to_a_participating_mobile_operator), 2020);
                    } else if (ConnectivityUtil.getConnectionState(fragment.getActivity()).isRoaming()) {
                        dialogManager.showOkDialog(fragment.getResources().getString(R.string.dialog_header_alert), fragment.getResources().getString(R.string.your_cellular_connection_seems_to_be_in_a_roaming_state), 2020);
                    } else if (!fragment.sessionManager.hasActiveOffer()) {
                        dialogManager.showOkDialog(fragment.getResources().getString(R.string.dialog_header_alert), fragment.getResources().getString(R.string.at_least_one_offer_must_be_active), 2020);
                    } else {
                        dialogManager.showOkDialog(fragment.getResources().getString(R.string.dialog_header_alert), fragment.getResources().getString(R.string.dialog_not_eligible_for_sponsorship), 2020);
                    }
                }
            } else {
                // Without direct control, only the auto-connect preference changes. Turning it off
                // also disconnects the VPN right away, and in both cases the fragment's VPN list
                // is refreshed afterwards.
                fragment.settings.putBoolean(PreferenceStore.PreferenceKey.AUTO_CONNECT_VPN, isChecked, true);
                MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
                if (isChecked) {
                    params.put(MetricsTracker.EventParam.on_or_off.toString(), "1");
                    metricsTracker.trackEventWithProperties(MetricsTracker.EventType.FREEWAY_TUNNEL_SWITCH, params);
                } else {
                    params.put(MetricsTracker.EventParam.on_or_off.toString(), "0");
                    metricsTracker.trackEventWithProperties(MetricsTracker.EventType.FREEWAY_TUNNEL_SWITCH, params);
                    VpnFacade.disconnectVpn();
                }
                fragment.updateVpnList();
            }
        } else if (viewId == R.id.device_wide_vpn_lollipop_and_above) {
            FileLogger.logInfo(BaseSettingsFragment.TAG, "Device Wide Vpn: " + isChecked);
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.DEVICE_WIDE_VPN, isChecked, true);
            // The VpnSettings flag is the inverse of the checkbox. Enabling device-wide VPN calls
            // setAllowed(false), and disabling it calls setAllowed(true).
            VpnSettings.setAllowed(!isChecked);
            fragment.stopVpnIfActive();
            // On Overpass builds, the block-non-sponsored option is visible only while device-wide
            // VPN is on.
            if (FreewayUtils.isOverpass()) {
                if (isChecked) {
                    fragment.blockNonSponsoredCheck.setVisibility(View.VISIBLE);
                } else {
                    fragment.blockNonSponsoredCheck.setVisibility(View.GONE);
                }
            }
        } else if (viewId == R.id.block_non_sponsored_data) {
            FileLogger.logInfo(BaseSettingsFragment.TAG, "Block Non Sponsored Data: " + isChecked);
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.BLOCK_NON_SPONSORED_DATA, isChecked, true);
            // The same boolean is stored and passed to VpnFacade.setPolling.
            VpnFacade.setPolling(isChecked);
        } else if (viewId == R.id.control_offer_notification) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.SHOW_NOTIFICATION_FOR_NEW_OFFER, isChecked, true);
        } else if (viewId == R.id.switch_data_notifications) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, isChecked, true);
            // The data-limit controls are shown only while notifications are enabled.
            if (isChecked) {
                fragment.dataNotificationsGroup.setVisibility(View.VISIBLE);
            } else {
                fragment.dataNotificationsGroup.setVisibility(View.GONE);
            }
        } else if (viewId == R.id.debug_stats_log) {
            // Enabling the debug stats log deletes any existing USAGE_DATA_INFO.csv in external
            // storage first. Disabling it leaves the file in place.
            if (isChecked) {
                File logFile = new File(Environment.getExternalStorageDirectory() + "/USAGE_DATA_INFO.csv");
                if (logFile.exists()) {
                    logFile.delete();
                }
            }
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE, isChecked, true);
            // The flag is set under the same file name that was deleted above.
            VpnFacade.setNamedFlag("USAGE_DATA_INFO.csv", isChecked);
        } else if (viewId == R.id.show_all_rewards) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.SHOW_ALL_REWARDS, isChecked, true);
            // Both display toggles store their flag and then ask the session manager to refresh
            // display settings.
            fragment.sessionManager.refreshDisplaySettings();
        } else if (viewId == R.id.show_usage_meter) {
            fragment.settings.putBoolean(PreferenceStore.PreferenceKey.SHOW_USAGE_METER, isChecked, true);
            fragment.sessionManager.refreshDisplaySettings();
        } else if (viewId == R.id.enable_roaming) {
            // On a test phone, the roaming toggle is refused and reverted. The fragment's
            // checkChangeListener is reattached afterwards.
            if (WeatherManager.getInstance().isAnyTestPhone()) {
                fragment.enableRoamingCheck.setOnCheckedChangeListener(null);
                fragment.enableRoamingCheck.setChecked(fragment.enableRoamingCheck.isChecked() ? false : true);
                fragment.enableRoamingCheck.setOnCheckedChangeListener(fragment.checkChangeListener);
                AppUtils.showToast("You are logged in with roaming phone number so can not edit", Toast.LENGTH_SHORT, false);
            } else {
                fragment.settings.putBoolean(PreferenceStore.PreferenceKey.IS_ROAMING_ENABLED, isChecked, true);
                if (isChecked) {
                    fragment.locationSectionLayout.setVisibility(View.VISIBLE);
                } else {
                    // Disabling roaming resets the location preference to "current" and hides the
                    // location section. Enabling it just shows the section.
                    fragment.settings.putString(PreferenceStore.PreferenceKey.LOCATION_PREFERENCE, "current", true);
                    fragment.locationSectionLayout.setVisibility(View.GONE);
                }
                // Runs for both values, after the preferences above are written, so the location
                // option and config reflect the new roaming state.
                fragment.selectLocationOption();
                fragment.refreshConfig();
            }
        }
    }
}
