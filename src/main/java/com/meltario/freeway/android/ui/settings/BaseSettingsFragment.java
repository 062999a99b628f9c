/*
 * Builds an abstract Android settings screen: it inflates one layout, binds its widgets, restores
 * each widget from the injected PreferenceStore, and routes user input to listener objects that
 * call back into this fragment's package-private methods. Lifecycle order matters. onCreate
 * obtains the preference store and VPN controller and registers for catalog callbacks;
 * onCreateView inflates the layout and registers for activation callbacks; onViewCreated binds and
 * fills every view; onDestroyView and onDestroy undo those registrations. Besides the preference
 * store, shared state includes static VpnFacade and CarrierInfo settings. Subclasses supply the
 * click handler used for the menu rows.
 */
package com.meltario.freeway.android.ui.settings;

import com.d.a.a.ConnectivityUtil;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CarrierInfo;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.ConfigListener;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.MpccActivationHandler;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.NotificationThreshold;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.TopUpDenominationManager;
import com.meltario.freeway.android.TriposoPlacesManager;
import com.meltario.freeway.android.WeatherManager;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.offers.PerAppVpnListAdapter;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.PerAppVpnManager;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.vpn.ui.VpnBaseActivity;
import com.meltario.smb.appsupport.FreewayUtils;
import com.meltario.vpn.control.ResultCode;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the settings screen. It receives configuration results and flags, activation
 * results and dialog-close events through the three implemented interfaces. Subclasses must
 * implement createClickListener, and may set showAutoConnect before onViewCreated runs to switch
 * between the auto-connect switch and the launch-service switch.
 */
public abstract class BaseSettingsFragment extends Fragment implements ConfigListener, MpccActivationHandler.MpccActivationListener,
        VpnBaseActivity.DialogCloseListener {
    final static String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "BaseSettingsFragment");
    /**
     * True from the first tap of a version-tap sequence until the tenth tap, so that only one
     * delayed task is posted per sequence.
     */
    boolean unlockScheduled;
    /**
     * Counts version taps; onVersionTapped toggles the debug area when it reaches 10 and then
     * resets it to 0.
     */
    int tapCount = 0;
    /**
     * Defaults to false. While false, updateVpnState and onDialogClosed leave the launch-service
     * switch alone, and the auto-connect switch gets no listener.
     */
    boolean showAutoConnect = false;
    EditText serverIpInput;
    EditText serverPortInput;
    EditText serverSecretInput;
    private EditText countryInput;
    private EditText latitudeInput;
    private EditText longitudeInput;
    private EditText countryCodeInput;
    CheckBox perAppStatsCheck;
    CheckBox forceEligibleCheck;
    CheckBox blockNonSponsoredCheck;
    RadioGroup simulationRadioGroup;
    RecyclerView vpnListRecycler;
    RelativeLayout customLocationLayout;
    RelativeLayout locationSectionLayout;
    RadioGroup dataNotificationsGroup;
    Switch launchServiceSwitch;
    CheckBox enableRoamingCheck;
    /**
     * Its meta data is cleared after a simulated carrier is pushed to the SDK, so that cached data
     * is not reused for the new carrier.
     */
    MetaDataManager simulationManager = Injector.get(MetaDataManager.class);
    LinearLayoutManager vpnListLayoutManager;
    FreewaySdkManager vpnController;
    float touchStartX;
    float touchStartY;
    public Activity activity;
    public PreferenceStore settings;
    Switch simulationSwitch;
    private final ConfigParams configParams = Injector.get(ConfigParams.class);
    private TextView versionNumber;
    private TextView loggedInNumber;
    private TextView simulationText;
    private TextView vpnStatusText;
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to post the
     * tap-sequence timeout in onVersionTapped.
     */
    private Handler handler = new Handler();
    private VpnStateReceiver vpnStateReceiver;
    private CheckBox deviceWideVpnCheck;
    private CheckBox showAllRewardsCheck;
    private CheckBox showUsageMeterCheck;
    private RadioGroup locationRadioGroup;
    private CheckBox addViaHeaderCheck;
    private CheckBox productionServerCheck;
    private CheckBox locationRestrictionCheck;
    private CheckBox considerOperatorIdCheck;
    private CheckBox notifyOnWifiCheck;
    private CheckBox controlOfferNotificationCheck;
    private CheckBox debugStatsLogCheck;
    /**
     * Set only as the last step of onViewCreated; onFlag checks it so catalog callbacks that
     * arrive before the views are bound do nothing.
     */
    private boolean viewCreated;
    private Button saveCustomLocationButton;
    private Button setAttProxyButton;
    private Button setMeltarioProxyButton;
    private Button operatorIdButton;
    private Button saveConfigButton;
    EditText operatorIdInput;
    private Switch operatorTypeSwitch;
    private EditText cityInput;
    private LinearLayout settingContainer;
    private LinearLayout settingMenu;
    private RelativeLayout forceEligibleContainer;
    private LinearLayout debugSettingsLayout;
    private RadioButton deviceLocaleRb,
            vietnamRb,
            tMobileRadio,
            attRadio,
            orangeRadio;
    private LinearLayout urlDebugLayout;
    private TextView signOutText;
    private TextView companyLabelOne;
    private TextView companyLabelTwo;
    private TextView companyLabelThree;
    private ImageView signOutIcon;
    private LinearLayout roamfreeSettingMenu;
    private RelativeLayout dataPackLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout smartLoadLayout;
    private RelativeLayout helpButtonLayout;
    private RelativeLayout signOutLayout;
    private TextView signOutLabel;
    private TextView tecaproTitle;
    private TextView tecaproUrl;
    private RelativeLayout roamfreePoliciesLayout;
    private RelativeLayout vpnTextLayout;
    private Button openUrlButton;
    EditText urlInput;
    private Switch dataNotificationsSwitch;
    private TextView dataNotificationsLabel;
    private RelativeLayout roamingSectionLayout;
    /**
     * Obtained lazily on the first updateVpnList call that shows the list, then reused and
     * refreshed through updateApps.
     */
    private PerAppVpnListAdapter vpnListAdapter;
    private Switch autoConnectSwitch;
    private RelativeLayout rateLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout contactLayout;
    private RelativeLayout policiesLayout;
    private RelativeLayout requestAppLayout;
    private RelativeLayout resetDataLayout;
    private RelativeLayout signOutButtonLayout;
    private RelativeLayout resetLayout;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout localeLayout;
    private RadioGroup localeRadioGroup;
    private RadioButton englishRadio;
    private RadioButton indonesianRadio;
    private RadioButton malayRadio;
    private RadioButton espanolRadio;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Later callbacks (showToast, the VpnBaseActivity and BaseActivity casts, receiver
        // unregistration) all use this captured activity, so they depend on this view having been
        // created.
        activity = getActivity();

        // Listens for local VPN state broadcasts and forwards the "state" extra to updateVpnState;
        // onDestroyView unregisters it, which keeps registrations paired per view.
        vpnStateReceiver = new VpnStateReceiver();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.meltario.smb.android.vpn_state.roamfree");
        LocalBroadcastManager.getInstance(activity).registerReceiver(vpnStateReceiver, intentFilter);

        // Runs before the other bindings and reads preferences, which is safe because onCreate has
        // already assigned settings.
        bindRoamingViews(view);
        vpnStatusText = (TextView) view.findViewById(R.id.vpn_status);
        companyLabelOne = (TextView) view.findViewById(R.id.tv10);
        companyLabelTwo = (TextView) view.findViewById(R.id.tv11);
        companyLabelThree = (TextView) view.findViewById(R.id.tv12);
        simulationText = (TextView) view.findViewById(R.id.txt_simulation);
        deviceWideVpnCheck = (CheckBox) view.findViewById(R.id.device_wide_vpn_lollipop_and_above);
        blockNonSponsoredCheck = (CheckBox) view.findViewById(R.id.block_non_sponsored_data);
        showAllRewardsCheck = (CheckBox) view.findViewById(R.id.show_all_rewards);
        showUsageMeterCheck = (CheckBox) view.findViewById(R.id.show_usage_meter);
        launchServiceSwitch = (Switch) view.findViewById(R.id.switch_launch_service);
        vpnListRecycler = (RecyclerView) view.findViewById(R.id.vpn_list_recycler_view);
        vpnListLayoutManager = new LinearLayoutManager(getActivity());
        vpnListRecycler.setLayoutManager(vpnListLayoutManager);
        simulationSwitch = (Switch) view.findViewById(R.id.switch_simulation);
        simulationRadioGroup = (RadioGroup) view.findViewById(R.id.rg_simulation);
        orangeRadio = (RadioButton) view.findViewById(R.id.rb_simulate_orange);
        attRadio = (RadioButton) view.findViewById(R.id.rb_simulate_att);
        tMobileRadio = (RadioButton) view.findViewById(R.id.rb_simulate_t_mobile);
        vpnTextLayout = (RelativeLayout) view.findViewById(R.id.vpn_text_relative_layout);
        rateLayout = (RelativeLayout) view.findViewById(R.id.rate_freeway_rll);
        helpLayout = (RelativeLayout) view.findViewById(R.id.help_rll);
        contactLayout = (RelativeLayout) view.findViewById(R.id.contact_rll);
        policiesLayout = (RelativeLayout) view.findViewById(R.id.btn_policies);
        requestAppLayout = (RelativeLayout) view.findViewById(R.id.btn_request_app);
        resetDataLayout = (RelativeLayout) view.findViewById(R.id.btn_reset_data_usage);
        signOutButtonLayout = (RelativeLayout) view.findViewById(R.id.btn_sign_out);
        resetLayout = (RelativeLayout) view.findViewById(R.id.btn_reset);
        localeLayout = (RelativeLayout) view.findViewById(R.id.btn_locale_change);
        localeRadioGroup = (RadioGroup) view.findViewById(R.id.locale_language_rg);
        englishRadio = (RadioButton) view.findViewById(R.id.english_rb);
        indonesianRadio = (RadioButton) view.findViewById(R.id.indonesian_rb);
        malayRadio = (RadioButton) view.findViewById(R.id.malay_rb);
        espanolRadio = (RadioButton) view.findViewById(R.id.espanol_rb);
        vietnamRb = (RadioButton) view.findViewById(R.id.vietnam_rb);
        deviceLocaleRb = (RadioButton) view.findViewById(R.id.device_locale_rb);
        changePasswordLayout = (RelativeLayout) view.findViewById(R.id.btn_change_password);
        signOutText = (TextView) signOutButtonLayout.findViewById(R.id.signout_text);
        signOutIcon = (ImageView) signOutButtonLayout.findViewById(R.id.ic_signout);
        versionNumber = (TextView) view.findViewById(R.id.version_number);
        roamfreeSettingMenu = (LinearLayout) view.findViewById(R.id.roamfree_setting_menu);
        settingMenu = (LinearLayout) view.findViewById(R.id.setting_menu);
        dataPackLayout = (RelativeLayout) view.findViewById(R.id.data_pack);
        aboutLayout = (RelativeLayout) view.findViewById(R.id.about_rll);
        smartLoadLayout = (RelativeLayout) view.findViewById(R.id.smart_load_rll);
        helpButtonLayout = (RelativeLayout) view.findViewById(R.id.btn_help);
        signOutLayout = (RelativeLayout) view.findViewById(R.id.sign_out_rll);
        signOutLabel = (TextView) signOutLayout.findViewById(R.id.sign_out_text);
        roamfreePoliciesLayout = (RelativeLayout) view.findViewById(R.id.roamfree_btn_policies);
        // Exactly one of the two menus is shown: the ROAMFREE brand gets its own menu and every
        // other brand gets the standard one.
        if (Brand.getBrand() == Brand.BrandType.ROAMFREE) {
            roamfreeSettingMenu.setVisibility(View.VISIBLE);
            settingMenu.setVisibility(View.GONE);
        } else {
            roamfreeSettingMenu.setVisibility(View.GONE);
            settingMenu.setVisibility(View.VISIBLE);
        }

        // The data-pack row mirrors the current activation state here and is updated again later
        // by onResult(MpccResponse).
        if (MpccActivationHandler.getInstance().isMpccActivated()) {
            dataPackLayout.setVisibility(View.VISIBLE);
        } else {
            dataPackLayout.setVisibility(View.GONE);
        }
        // These are the same tv11 and tv12 views already held as companyLabelTwo and
        // companyLabelThree; setTecaproLabels replaces their text for one brand only.
        tecaproTitle = (TextView) view.findViewById(R.id.tv11);
        tecaproUrl = (TextView) view.findViewById(R.id.tv12);
        setTecaproLabels();
        hideHelpForVioTech();
        // Release builds show the prefix string plus the version name; development builds append
        // the version code in parentheses, and only they restore and wire the language radio
        // group.
        if (!getResources().getBoolean(R.bool.is_development)) {
            versionNumber.setText(getResources().getString(R.string.v) + AppUtils.getVersionName(activity));
        } else {
            versionNumber.setText(getResources().getString(R.string.v) + AppUtils.getVersionName(activity) +
                    "(" + AppUtils.getVersionCode(activity) + ")");
            checkLocaleRadio();
            localeRadioGroup.setOnCheckedChangeListener(new SettingsRadioListener(this));
        }
        // The reset-data row stays hidden even though setupClickListeners later gives it a click
        // listener.
        resetDataLayout.setVisibility(View.GONE);
        loggedInNumber = (TextView) view.findViewById(R.id.logged_in_number_tv);
        // Displayed as a plus sign, the stored country code, a space and the stored phone number,
        // all read from preferences.
        loggedInNumber.setText(AppUtils.getStringResource(R.string.plus_symbol) +
                settings.getString(PreferenceKey.COUNTRY_CODE) + AppUtils.getStringResource(R.string.space) + settings.getString(PreferenceKey.PHONE_NUMBER));
        addViaHeaderCheck = (CheckBox) view.findViewById(R.id.add_via_Header);
        perAppStatsCheck = (CheckBox) view.findViewById(R.id.per_app_stats);
        forceEligibleCheck = (CheckBox) view.findViewById(R.id.check_force_eligible);
        operatorIdInput = (EditText) view.findViewById(R.id.edit_operator_id_for_force_eligible);
        operatorIdButton = (Button) view.findViewById(R.id.btn_operator_id_for_force_eligible);
        operatorIdInput.setText(settings.getString(PreferenceKey.OPERATOR_ID_FOR_FORCE_ELIGIBLE, true));
        operatorTypeSwitch = (Switch) view.findViewById(R.id.switch_operator_type_for_force_eligible);
        forceEligibleContainer = (RelativeLayout) view.findViewById(R.id.force_eligible_operator_container);
        operatorTypeSwitch.setChecked(settings.getBoolean(PreferenceKey.IS_TYPE_SPONSORED_FOR_FORCE_ELIGIBLE, true));
        // The listener is attached after setChecked, so restoring the stored value does not fire
        // it.
        operatorTypeSwitch.setOnCheckedChangeListener(new ForceEligibleCheckListener(this));
        // The stored phone number's prefix picks one of three states. The first two prefixes hide
        // the operator container and lock the force-eligible checkbox. The third prefix shows the
        // container but still locks the checkbox. Any other number shows the container and leaves
        // the checkbox clickable.
        if (settings.getString(PreferenceKey.PHONE_NUMBER, true).startsWith("1111117") ||
                settings.getString(PreferenceKey.PHONE_NUMBER, true).startsWith("1111119")) {
            forceEligibleContainer.setVisibility(View.GONE);
            forceEligibleCheck.setClickable(false);
        } else {
            if (settings.getString(PreferenceKey.PHONE_NUMBER, true).startsWith("11111181")) {
                forceEligibleContainer.setVisibility(View.VISIBLE);
                forceEligibleCheck.setClickable(false);
            } else {
                forceEligibleCheck.setClickable(true);
                forceEligibleContainer.setVisibility(View.VISIBLE);
            }
        }

        operatorIdButton.setOnClickListener(clickListener);
        productionServerCheck = (CheckBox) view.findViewById(R.id.use_production_server);
        considerOperatorIdCheck = (CheckBox) view.findViewById(R.id.should_consider_operator_id);
        debugStatsLogCheck = (CheckBox) view.findViewById(R.id.debug_stats_log);
        notifyOnWifiCheck = (CheckBox) view.findViewById(R.id.notify_on_wifi);
        controlOfferNotificationCheck = (CheckBox) view.findViewById(R.id.control_offer_notification);
        autoConnectSwitch = (Switch) view.findViewById(R.id.auto_turn_on_vpn);
        locationRestrictionCheck = (CheckBox) view.findViewById(R.id.location_restriction);
        setAttProxyButton = (Button) view.findViewById(R.id.set_att_proxy);
        setMeltarioProxyButton = (Button) view.findViewById(R.id.set_meltario_proxy);
        serverIpInput = (EditText) view.findViewById(R.id.server_ip);
        serverPortInput = (EditText) view.findViewById(R.id.server_port);
        serverSecretInput = (EditText) view.findViewById(R.id.server_secret);
        saveConfigButton = (Button) view.findViewById(R.id.save_configuration);
        saveConfigButton.setOnClickListener(clickListener);
        settingContainer = (LinearLayout) view.findViewById(R.id.setting_container);
        settingContainer.setOnClickListener(clickListener);
        LinearLayout cNameContainer = (LinearLayout) view.findViewById(R.id.company_name_container);
        // INVISIBLE hides the three company labels for the ROAMFREE brand but keeps their space in
        // the layout; the container's click listener is still attached below.
        if (Brand.isRoamfree()) {
            companyLabelOne.setVisibility(View.INVISIBLE);
            companyLabelTwo.setVisibility(View.INVISIBLE);
            companyLabelThree.setVisibility(View.INVISIBLE);
        } else {
            companyLabelOne.setVisibility(View.VISIBLE);
            companyLabelTwo.setVisibility(View.VISIBLE);
            companyLabelThree.setVisibility(View.VISIBLE);
        }
        cNameContainer.setOnClickListener(clickListener);
        // The three server fields start from the values VpnFacade currently holds, so what they
        // show is the VPN layer's state, not a stored preference.
        serverIpInput.setText(VpnFacade.getPrimaryValue());
        serverPortInput.setText(VpnFacade.getSecondaryValue());
        serverSecretInput.setText(VpnFacade.getTertiaryValue());
        debugSettingsLayout = (LinearLayout) view.findViewById(R.id.debug_settings_layout);
        // Restores the debug checkboxes before setupClickListeners attaches their listeners, so
        // this restore does not trigger their handlers.
        updateDebugVisibility();
        notifyOnWifiCheck.setChecked(settings.getBoolean(PreferenceKey.NOTIFY_ON_WIFI, true));
        controlOfferNotificationCheck.setChecked(settings.getBoolean(PreferenceKey.SHOW_NOTIFICATION_FOR_NEW_OFFER, true));
        // With showAutoConnect false, the auto-connect row is removed and the same
        // AUTO_CONNECT_VPN preference drives the launch-service switch instead.
        if (showAutoConnect) {
            autoConnectSwitch.setChecked(settings.getBoolean(PreferenceKey.AUTO_CONNECT_VPN, true));
        } else {
            view.findViewById(R.id.vpn_text_relative_layout1).setVisibility(View.GONE);
            launchServiceSwitch.setChecked(settings.getBoolean(PreferenceKey.AUTO_CONNECT_VPN, true));
        }
        perAppStatsCheck.setChecked(settings.getBoolean(PreferenceKey.IS_PER_APP_META_DATA, true));
        // The stored debug-stats flag is pushed to VpnFacade each time the view is created, so the
        // VPN layer matches the checkbox before the user touches it.
        boolean isNeededToWriteDebugStatsFile = settings.getBoolean(PreferenceKey.IS_NEEDED_TO_WRITE_DEBUG_STATS_FILE, true);
        VpnFacade.setNamedFlag("USAGE_DATA_INFO.csv", isNeededToWriteDebugStatsFile);
        debugStatsLogCheck.setChecked(isNeededToWriteDebugStatsFile);
        debugStatsLogCheck.setOnCheckedChangeListener(checkChangeListener);
        // Both branches hide the change-password row and set the same icon; only the sign-out
        // texts differ. refreshAccountState repeats this block.
        if (settings.getBoolean(PreferenceKey.IS_TRIAL_USER, true)) {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText("register or Sign In");
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        } else {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText(R.string.log_out);
            signOutLabel.setText(R.string.log_out);
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        }
        applyTypefaces(view);
        // The device-wide VPN option exists only when FreewayUtils.isOverpass() is true; the
        // block-non-sponsored option is hidden there whenever the device-wide preference is off.
        if (FreewayUtils.isOverpass()) {
            deviceWideVpnCheck.setChecked(settings.getBoolean(PreferenceKey.DEVICE_WIDE_VPN, true));
            if (!settings.getBoolean(PreferenceKey.DEVICE_WIDE_VPN, true)) {
                blockNonSponsoredCheck.setVisibility(View.GONE);
            }
        } else {
            deviceWideVpnCheck.setVisibility(View.GONE);
        }
        setupClickListeners();
        blockNonSponsoredCheck.setChecked(settings.getBoolean(PreferenceKey.BLOCK_NON_SPONSORED_DATA, true));
        // The switch listener is attached only after this restore. When the stored flag is on, the
        // checked carrier is applied again right away; when it is off, the carrier is reset to
        // NONE.
        simulationSwitch.setChecked(settings.getBoolean(PreferenceKey.SIMULATE_NETWORK, true));
        if (simulationSwitch.isChecked()) {
            simulationRadioGroup.setVisibility(View.VISIBLE);
            applySimulationNetwork();
        } else {
            CarrierInfo.setCarrier(CarrierInfo.Carrier.NONE);
            simulationRadioGroup.setVisibility(View.GONE);
        }
        simulationSwitch.setOnCheckedChangeListener(checkChangeListener);
        simulationRadioGroup.setOnCheckedChangeListener(new RadioChangeListener(this));
        // Syncs the launch-service switch with the VPN's current state, since broadcasts only
        // report later changes.
        refreshVpnState();
        dataNotificationsSwitch = (Switch) view.findViewById(R.id.switch_data_notifications);
        dataNotificationsLabel = (TextView) view.findViewById(R.id.txt_data_notifications);
        dataNotificationsGroup = (RadioGroup) view.findViewById(R.id.rg_data_notifications);
        openUrlButton = (Button) view.findViewById(R.id.open_url_btn);
        urlInput = (EditText) view.findViewById(R.id.enter_url_et);
        urlDebugLayout = (LinearLayout) view.findViewById(R.id.url_debug_parent_ll);
        openUrlButton.setOnClickListener(clickListener);
        // These views are bound just above, so setupDataNotifications must not run earlier.
        setupDataNotifications();
        updateVpnList();
        setupVpnListTouch();
        // Set last so that onFlag only touches views once every field above is bound.
        viewCreated = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so activation callbacks stop once the view
        // is gone.
        MpccActivationHandler.getInstance().unregisterListener(this);
        // The receiver is created in onViewCreated; the null check covers a view that was
        // destroyed before that method ran.
        if (vpnStateReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(vpnStateReceiver);
        }
    }

    /**
     * Only the VIOTECH brand changes anything: the help row is hidden. Other brands keep the
     * layout's default visibility.
     */
    private void hideHelpForVioTech() {
        switch (Brand.getBrand()) {
            case VIOTECH:
                helpLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only the TECAPRO brand changes anything: the shared tv11 and tv12 labels get fixed partner
     * text. Other brands keep the layout text.
     */
    private void setTecaproLabels() {
        switch (Brand.getBrand()) {
            case TECAPRO:
                tecaproTitle.setText("Example Partner");
                tecaproUrl.setText("partner.example");
                break;
        }
    }

    /**
     * Binds the roaming and location widgets and sets their visibility from WeatherManager. A test
     * phone hides both sections. Roaming enabled shows both sections. Otherwise only the roaming
     * section is shown. The location and roaming listeners are attached after the initial checked
     * states are set, so restoring them triggers no handlers.
     */
    private void bindRoamingViews(View view) {
        roamingSectionLayout = (RelativeLayout) view.findViewById(R.id.roaming_section);
        enableRoamingCheck = (CheckBox) view.findViewById(R.id.enable_roaming);
        locationRadioGroup = (RadioGroup) view.findViewById(R.id.location_radio_group);
        currentLocationRadio = (RadioButton) view.findViewById(R.id.current_location);
        constantLocationRadio = (RadioButton) view.findViewById(R.id.constant_location);
        customLocationRadio = (RadioButton) view.findViewById(R.id.use_custom_location);
        cityInput = (EditText) view.findViewById(R.id.enter_city_location);
        countryInput = (EditText) view.findViewById(R.id.enter_country_location);
        latitudeInput = (EditText) view.findViewById(R.id.enter_latitude_location);
        longitudeInput = (EditText) view.findViewById(R.id.enter_logitude_location);
        countryCodeInput = (EditText) view.findViewById(R.id.enter_country_code_location);
        customLocationLayout = (RelativeLayout) view.findViewById(R.id.customLocationRl);
        locationSectionLayout = (RelativeLayout) view.findViewById(R.id.location_section);
        saveCustomLocationButton = (Button) view.findViewById(R.id.save_custom_location);
        boolean isTprPhone = WeatherManager.getInstance().isAnyTestPhone();
        boolean isRoamFree = (WeatherManager.getInstance().isRoamFree());

        enableRoamingCheck.setChecked(isRoamFree);
        if (!isTprPhone) {
            roamingSectionLayout.setVisibility(View.VISIBLE);
        }
        // Must run before the group listener is attached, so its programmatic checks are not
        // handled as user choices.
        selectLocationOption();
        locationRadioGroup.setOnCheckedChangeListener(locationCheckListener);
        if (isTprPhone) {
            roamingSectionLayout.setVisibility(View.GONE);
            locationSectionLayout.setVisibility(View.GONE);
        } else if (isRoamFree) {
            locationSectionLayout.setVisibility(View.VISIBLE);
            roamingSectionLayout.setVisibility(View.VISIBLE);
        } else {
            locationSectionLayout.setVisibility(View.GONE);
            roamingSectionLayout.setVisibility(View.VISIBLE);
        }
        saveCustomLocationButton.setOnClickListener(clickListener);
        enableRoamingCheck.setOnCheckedChangeListener(checkChangeListener);
    }


    /**
     * Like the two listeners below, this is created when the fragment is constructed and holds a
     * reference to it; the handlers call back into this fragment.
     */
    private RadioGroup.OnCheckedChangeListener locationCheckListener = new LocationRadioListener(this);

    private final View.OnClickListener clickListener = new SettingsClickListener(this);

    /**
     * One shared handler for most checkboxes and switches. It is package-private so that code such
     * as updateVpnState and onDialogClosed can detach it and attach it again around programmatic
     * changes.
     */
    final CompoundButton.OnCheckedChangeListener checkChangeListener = new SettingsSwitchListener(this);

    private RadioButton currentLocationRadio;

    private RadioButton constantLocationRadio;

    private RadioButton customLocationRadio;

    /**
     * Select location radio button according to stored preferences
     */
    final void selectLocationOption() {
        String locationPref = settings.getString(PreferenceKey.LOCATION_PREFERENCE, true);
        customLocationLayout.setVisibility(View.GONE);
        if (WeatherManager.getInstance().isSponsoredTestPhone()) {
            currentLocationRadio.setChecked(true);
        } else if (WeatherManager.getInstance().isNonSponsoredTestPhone()) {
            constantLocationRadio.setChecked(true);
        } else {
            if ("current".equalsIgnoreCase(locationPref)) {
                currentLocationRadio.setChecked(true);
            } else if ("constant".equalsIgnoreCase(locationPref)) {
                constantLocationRadio.setChecked(true);
            } else if ("custom".equalsIgnoreCase(locationPref)) {
                customLocationLayout.setVisibility(View.VISIBLE);
                // A custom preference without stored details still shows the input layout, but
                // unchecks the custom radio so nothing looks selected.
                if (!TextUtils.isEmpty(settings.getString(PreferenceKey.CUSTOM_LOCATION_DETAIL, true))) {
                    customLocationRadio.setChecked(true);
                    fillCustomLocation();
                } else {
                    customLocationRadio.setChecked(false);
                }
            }
        }
    }

    /**
     * Fills the five location inputs from the stored JSON. optString returns an empty string for a
     * missing key, and empty values are skipped, so those inputs keep their current text.
     */
    final void fillCustomLocation() {
        String customLocation = settings.getString(PreferenceKey.CUSTOM_LOCATION_DETAIL, true);
        if (!TextUtils.isEmpty(customLocation)) {
            try {
                JSONObject locationJson = new JSONObject(customLocation);

                String country = locationJson.optString("countryName");
                String city = locationJson.optString("cityName");
                String latitude = locationJson.optString("latitude");
                String longitude = locationJson.optString("longitude");
                String countryCode = locationJson.optString("countryCode");

                if (!TextUtils.isEmpty(city)) cityInput.setText(city);
                if (!TextUtils.isEmpty(country)) countryInput.setText(country);
                if (!TextUtils.isEmpty(latitude)) latitudeInput.setText(latitude);
                if (!TextUtils.isEmpty(longitude)) longitudeInput.setText(longitude);
                if (!TextUtils.isEmpty(countryCode)) countryCodeInput.setText(countryCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the five location inputs as JSON under CUSTOM_LOCATION_DETAIL and marks the preference
     * "custom". All five must be non-empty, or only a toast is shown. For example, city "X",
     * country "Y", latitude "1.5", longitude "2.5" and code "YY" are stored as countryName,
     * cityName, latitude, longitude and countryCode keys.
     */
    final void saveCustomLocation() {

        String country = countryInput.getText().toString();
        String city = cityInput.getText().toString();
        String latitude = latitudeInput.getText().toString();
        String longitude = longitudeInput.getText().toString();
        String countryCode = countryCodeInput.getText().toString();
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(city) || TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(countryCode)) {
            AppUtils.showToast("Please fill all field", Toast.LENGTH_SHORT, false);
        } else {
            // Starts from the stored JSON rather than a new object, so any keys other than the
            // five written below are kept.
            String customLocation = settings.getString(PreferenceKey.CUSTOM_LOCATION_DETAIL, true);
            JSONObject locationJson;
            try {
                if (!TextUtils.isEmpty(customLocation)) {
                    locationJson = new JSONObject(customLocation);
                } else {
                    locationJson = new JSONObject();

                }
                locationJson.put("countryName", country);
                locationJson.put("cityName", city);
                locationJson.put("latitude", latitude);
                locationJson.put("longitude", longitude);
                locationJson.put("countryCode", countryCode);
                // The details are written before the preference switches to "custom", so
                // selectLocationOption never sees "custom" with empty details after a save.
                settings.putString(PreferenceKey.CUSTOM_LOCATION_DETAIL, locationJson.toString(), true);
                settings.putString(PreferenceKey.LOCATION_PREFERENCE, "custom", true);

                // Triggers the weather refresh, and the point-of-interest fetch for the ROAMFREE
                // brand, so they use the new location.
                refreshConfig();
                AppUtils.showToast("Location updated successfully", Toast.LENGTH_SHORT, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Activation listener registration happens here, before onViewCreated binds dataPackLayout;
     * this is why onResult(MpccResponse) checks that field for null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_revised, container, false);
        MpccActivationHandler.getInstance().registerListener(this);
        return view;
    }

    private void setupVpnListTouch() {
        // The touch listener holds this fragment; touchStartX and touchStartY are package-private
        // fields it can use.
        vpnListRecycler.setOnTouchListener(new ScrollTouchListener(this));
    }

    /**
     * Called only in development builds. The device-locale flag takes precedence. Otherwise the
     * stored locale code is compared with the five supported codes, and a value that matches none
     * leaves the group unchecked.
     */
    private void checkLocaleRadio() {
        if (settings.getBoolean(PreferenceKey.IS_DEVICE_LOCALE_ACTIVE, true)) {
            localeRadioGroup.check(R.id.device_locale_rb);
        } else if (settings.getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true).equals(AppUtils.LocaleCode.en.toString())) {
            localeRadioGroup.check(R.id.english_rb);
        } else if (settings.getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true).equals(AppUtils.LocaleCode.in.toString())) {
            localeRadioGroup.check(R.id.indonesian_rb);
        } else if (settings.getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true).equals(AppUtils.LocaleCode.ms.toString())) {
            localeRadioGroup.check(R.id.malay_rb);
        } else if (settings.getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true).equals(AppUtils.LocaleCode.es.toString())) {
            localeRadioGroup.check(R.id.espanol_rb);
        } else if (settings.getString(PreferenceKey.CURRENT_ACTIVE_LOCALE, true).equals(AppUtils.LocaleCode.vi.toString())) {
            localeRadioGroup.check(R.id.vietnam_rb);
        }
    }

    private void setupDataNotifications() {
        boolean dataNotificationsEnabled = settings.getBoolean(PreferenceKey.ENABLE_DATA_LIMIT_NOTIFICATIONS, true);
        // The listener is attached after setChecked, so restoring the stored value does not fire
        // it.
        dataNotificationsSwitch.setChecked(dataNotificationsEnabled);
        if (dataNotificationsEnabled) {
            dataNotificationsGroup.setVisibility(View.VISIBLE);
        } else {
            dataNotificationsGroup.setVisibility(View.GONE);
        }
        dataNotificationsSwitch.setOnCheckedChangeListener(checkChangeListener);
        // The stored int is used as an index into NotificationThreshold.values(), so it must be a
        // valid ordinal or the lookup throws. Any type without a case here leaves the group with
        // no checked button.
        int currentSelection = settings.getInt(PreferenceKey.DATA_LIMIT_SELECTION, true);
        NotificationThreshold currentNotificationType = NotificationThreshold.values()[currentSelection];
        switch (currentNotificationType) {
            case FIFTY_PERCENT:
                dataNotificationsGroup.check(R.id.rb_fifty_percent);
                break;
            case NINETY_PERCENT:
                dataNotificationsGroup.check(R.id.rb_ninety_percent);
                break;
            case HUNDRED_PERCENT:
                dataNotificationsGroup.check(R.id.rb_hundered_percent);
                break;
        }
        // Attached after the initial check so that restoring the stored threshold is not handled
        // as a user selection.
        dataNotificationsGroup.setOnCheckedChangeListener(new DataLimitRadioListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned here because onCreateView and onViewCreated, which run later, read settings
        // immediately.
        settings = Injector.get(PreferenceStore.class);
        vpnController = Injector.get(FreewaySdkManager.class);
        // Registers this fragment for onResult and onFlag until onDestroy. That span outlives the
        // view, so onFlag checks viewCreated before touching widgets.
        sessionManager.addStatusListener(this);
        sessionManager.refreshCampaignStatus();
    }

    /**
     * Initialized when the fragment is constructed, so it is already set when onCreate registers
     * the listener.
     */
    final CatalogManager sessionManager = Injector.get(CatalogManager.class);

    CatalogManager.CatalogListener campaignListener = new SyncStateListener(this);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addStatusListener in onCreate.
        sessionManager.removeStatusListener(this);
    }

    /**
     * Requires the host activity to be a VpnBaseActivity. It clears the activity's dialog
     * listener, then flips the launch-service switch back with its listener detached. This undoes
     * the toggle that opened the dialog without firing the handler again.
     */
    @Override
    public void onDialogClosed() {
        ((VpnBaseActivity) activity).setListener(null);
        if (showAutoConnect) {
            launchServiceSwitch.setOnCheckedChangeListener(null);
            launchServiceSwitch.setChecked(!launchServiceSwitch.isChecked());
            launchServiceSwitch.setOnCheckedChangeListener(checkChangeListener);
        }
    }

    @Override
    public void onResult(int resultCode, String key, String value) {
    }

    /**
     * Catalog flag callback. It refreshes the force-eligible text and the per-app list. When the
     * flag is false and the app is not sponsored, it disconnects the VPN, but only for the
     * ROAMFREE brand or when roaming is off.
     */
    @Override
    public void onFlag(boolean flag) {
        if (viewCreated) {
            updateForceEligibleView();
            if (!flag && !AppUtils.isSponsoredApp(configParams)) {
                if (Brand.isRoamfree() || !WeatherManager.getInstance().isRoamFree()) {
                    VpnFacade.disconnectVpn();
                }
            }
            updateVpnList();
        }
    }

    /**
     * Hides the VPN text row when legacy eligibility is used, or when neither the eligibility-type
     * flag nor the force-eligible flag is set; otherwise shows it. The visibility checks only
     * avoid redundant calls.
     */
    private void updateForceEligibleView() {
        if (sessionManager.shouldUseLegacyEligibility() ||
                (!settings.getBoolean(PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE) &&
                        !settings.getBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE))) {
            if (vpnTextLayout.getVisibility() == View.VISIBLE) {
                vpnTextLayout.setVisibility(View.GONE);
            }
        } else {
            if (vpnTextLayout.getVisibility() == View.GONE) {
                vpnTextLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the bold font to many views found by id, so every listed id must exist in the
     * inflated layout. It also uses fields such as loggedInNumber and the locale radios, so it
     * must run after those are bound, as it does in onViewCreated.
     */
    private void applyTypefaces(View view) {
        ((TextView) view.findViewById(R.id.tv1)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv2)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.policies_text)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.help_text_view)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.contact_text_view)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.vpn_status)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv_auto_connect)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.reset_text_view)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv6)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv7)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv8)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv9)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv10)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv11)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv12)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.logged_in_tv)).setTypeface(Fonts.fontBold);
        ((RadioButton) view.findViewById(R.id.rb_simulate_att)).setTypeface(Fonts.fontBold);
        ((RadioButton) view.findViewById(R.id.rb_simulate_orange)).setTypeface(Fonts.fontBold);
        ((RadioButton) view.findViewById(R.id.rb_simulate_t_mobile)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv_server_domain_text)).setTypeface(Fonts.fontBold);
        ((EditText) view.findViewById(R.id.server_ip)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv_server_port)).setTypeface(Fonts.fontBold);
        ((EditText) view.findViewById(R.id.server_port)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.tv_server_secret)).setTypeface(Fonts.fontBold);
        ((EditText) view.findViewById(R.id.server_secret)).setTypeface(Fonts.fontBold);
        ((Button) view.findViewById(R.id.save_configuration)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.device_wide_vpn_lollipop_and_above)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.block_non_sponsored_data)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.checkbox_xtf)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.per_app_stats)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.check_force_eligible)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.should_consider_operator_id)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.notify_on_wifi)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.control_offer_notification)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.add_via_Header)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.location_restriction)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.use_production_server)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.show_all_rewards)).setTypeface(Fonts.fontBold);
        ((CheckBox) view.findViewById(R.id.show_usage_meter)).setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.network_type)).setTypeface(Fonts.fontBold);
        ((EditText) view.findViewById(R.id.att_proxy)).setTypeface(Fonts.fontBold);
        ((EditText) view.findViewById(R.id.att_proxy_port)).setTypeface(Fonts.fontBold);
        ((Button) view.findViewById(R.id.set_meltario_proxy)).setTypeface(Fonts.fontBold);
        ((EditText) view.findViewById(R.id.meltario_proxy)).setTypeface(Fonts.fontBold);
        ((EditText) view.findViewById(R.id.meltario_proxy_port)).setTypeface(Fonts.fontBold);
        ((Button) view.findViewById(R.id.set_att_proxy)).setTypeface(Fonts.fontBold);
        loggedInNumber.setTypeface(Fonts.fontBold);
        versionNumber.setTypeface(Fonts.fontBold);
        simulationText.setTypeface(Fonts.fontBold);
        signOutText.setTypeface(Fonts.fontBold);
        englishRadio.setTypeface(Fonts.fontBold);
        indonesianRadio.setTypeface(Fonts.fontBold);
        malayRadio.setTypeface(Fonts.fontBold);
        espanolRadio.setTypeface(Fonts.fontBold);
        deviceLocaleRb.setTypeface(Fonts.fontBold);
        companyLabelOne.setTypeface(Fonts.fontBold);
        companyLabelTwo.setTypeface(Fonts.fontBold);
        companyLabelThree.setTypeface(Fonts.fontBold);
        ((TextView) view.findViewById(R.id.locale_text)).setTypeface(Fonts.fontBold);
    }

    /**
     * Setup onclick listeners
     */
    private void setupClickListeners() {
        // The subclass's listener handles every menu row and both proxy buttons. It is created
        // once for each view creation.
        View.OnClickListener theListener = createClickListener();
        rateLayout.setOnClickListener(theListener);
        helpLayout.setOnClickListener(theListener);
        contactLayout.setOnClickListener(theListener);
        policiesLayout.setOnClickListener(theListener);
        requestAppLayout.setOnClickListener(theListener);
        resetDataLayout.setOnClickListener(theListener);
        signOutButtonLayout.setOnClickListener(theListener);
        resetLayout.setOnClickListener(theListener);
        changePasswordLayout.setOnClickListener(theListener);
        localeLayout.setOnClickListener(theListener);
        dataPackLayout.setOnClickListener(theListener);
        aboutLayout.setOnClickListener(theListener);
        smartLoadLayout.setOnClickListener(theListener);
        helpButtonLayout.setOnClickListener(theListener);
        signOutLayout.setOnClickListener(theListener);
        roamfreePoliciesLayout.setOnClickListener(theListener);
        // Matches onViewCreated: the device-wide option gets a listener only when isOverpass() is
        // true, the same case in which it is shown.
        if (FreewayUtils.isOverpass()) {
            deviceWideVpnCheck.setOnCheckedChangeListener(checkChangeListener);
        }
        blockNonSponsoredCheck.setOnCheckedChangeListener(checkChangeListener);
        perAppStatsCheck.setOnCheckedChangeListener(checkChangeListener);
        // With showAutoConnect false, the auto-connect switch was not restored and gets no
        // listener.
        if (showAutoConnect) {
            autoConnectSwitch.setOnCheckedChangeListener(checkChangeListener);
        }
        showAllRewardsCheck.setOnCheckedChangeListener(checkChangeListener);
        showUsageMeterCheck.setOnCheckedChangeListener(checkChangeListener);
        launchServiceSwitch.setOnCheckedChangeListener(checkChangeListener);
        locationRestrictionCheck.setOnCheckedChangeListener(checkChangeListener);
        addViaHeaderCheck.setOnCheckedChangeListener(checkChangeListener);
        productionServerCheck.setOnCheckedChangeListener(checkChangeListener);
        forceEligibleCheck.setOnCheckedChangeListener(checkChangeListener);
        considerOperatorIdCheck.setOnCheckedChangeListener(checkChangeListener);
        notifyOnWifiCheck.setOnCheckedChangeListener(checkChangeListener);
        controlOfferNotificationCheck.setOnCheckedChangeListener(checkChangeListener);
        setAttProxyButton.setOnClickListener(theListener);
        setMeltarioProxyButton.setOnClickListener(theListener);
    }

    /**
     * Updates the account rows after a sign-in state change, using the same rules as
     * onViewCreated, then reapplies the debug area's visibility and checkbox states.
     */
    public void refreshAccountState() {
        if (settings.getBoolean(PreferenceKey.IS_TRIAL_USER, true)) {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText("register or Sign In");
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        } else {
            changePasswordLayout.setVisibility(View.GONE);
            signOutText.setText(R.string.log_out);
            signOutLabel.setText(R.string.log_out);
            signOutIcon.setImageResource(R.drawable.ic_sign_out);
        }
        // Refresh layout
        updateDebugVisibility();
    }

    /**
     * The smart-load row is shown only when the event reports CONNECTED and
     * AppUtils.isSmartNetwork() is true; a null event hides it.
     */
    public void onNetworkStateChanged(NetworkStateListener.NetworkStateEvent event) {
        if (event != null && event.getState() == ConnectivityUtil.ConnectionState.CONNECTED && AppUtils.isSmartNetwork()) {
            smartLoadLayout.setVisibility(View.VISIBLE);
        } else {
            smartLoadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Apply the simulated carrier network
     */
    protected void applySimulationNetwork() {
        int checkedId = simulationRadioGroup.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_simulate_att) {
            settings.putInt(PreferenceKey.SIMULATE_NETWORK_NAME, 1, true);
            CarrierInfo.setCarrier(CarrierInfo.Carrier.ATT);
        } else if (checkedId == R.id.rb_simulate_orange) {
            settings.putInt(PreferenceKey.SIMULATE_NETWORK_NAME, 2, true);
            CarrierInfo.setCarrier(CarrierInfo.Carrier.ORANGE);
        } else if (checkedId == R.id.rb_simulate_t_mobile) {
            settings.putInt(PreferenceKey.SIMULATE_NETWORK_NAME, 3, true);
            CarrierInfo.setCarrier(CarrierInfo.Carrier.TMOBILE);
        }
        // When the SDK is not initialized, the preference and CarrierInfo are still updated above;
        // only the SDK call and the meta-data reset are skipped.
        if (vpnController.isSdkInitialized()) {
            vpnController.simulateNetwork(CarrierInfo.getCarrier().ordinal());
            simulationManager.setMetaData(null);
        } else {
            showToast(getResources().getString(R.string.sdk_not_initialize));
        }
    }

    /**
     * Check if the dev settings are visible and adjust layout
     */
    private void updateDebugVisibility() {
        if (getResources().getBoolean(R.bool.is_development)) {
            if (settings.getBoolean(PreferenceKey.SETTING_AREA_UNLOCKED, true)) {
                debugSettingsLayout.setVisibility(View.VISIBLE);
            } else {
                debugSettingsLayout.setVisibility(View.GONE);
            }
            addViaHeaderCheck.setChecked(settings.getBoolean(PreferenceKey.APP_ADD_VIA_HEADER, true));
            forceEligibleCheck.setChecked(settings.getBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE, true));
            considerOperatorIdCheck.setChecked(settings.getBoolean(PreferenceKey.SHOULD_CONSIDER_OPERATOR_ID, true));
            locationRestrictionCheck.setChecked(settings.getBoolean(PreferenceKey.ENABLE_LOCATION_SETTINGS, true));
            productionServerCheck.setChecked(settings.getBoolean(PreferenceKey.IS_PRODUCTION, true));
            showAllRewardsCheck.setChecked(settings.getBoolean(PreferenceKey.SHOW_ALL_REWARDS, true));
            showUsageMeterCheck.setChecked(settings.getBoolean(PreferenceKey.SHOW_USAGE_METER, true));
        } else {
            debugSettingsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the host activity to be a BaseActivity. It shows a progress dialog, then sends a
     * reset request with the stored auth token; ResetResponseHandler receives the activity, a new
     * Handler and the dialog manager.
     */
    public void loadUserData() {
        BaseActivity baseActivity = ((BaseActivity) activity);
        DialogManager dialogManager = baseActivity.dialogManager;
        String appAuthToken = settings.getString(PreferenceKey.APP_AUTH_TOKEN, true);
        try {
            dialogManager.showProgressDialog(
                    getResources().getString(R.string.dialog_header_alert),
                    getResources().getString(R.string.dialog_laucher_activity_loading_message),
                    550);
            // An InterruptedException from either call is only printed. If it comes from
            // showProgressDialog, the reset request is not sent.
            WebApiRequests.reset(new ResetResponseHandler(this, new Handler(), ((BaseActivity) activity).dialogManager, activity, false, dialogManager),
                    appAuthToken, new WebApiRequests.RequestOptions(settings, false, false), true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a single-entry map, with key "Identity" and the stored user id as its value, to the
     * metrics tracker.
     */
    final void reportIdentity() {
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        Map<String, Object> testData = new HashMap<>();
        testData.put("Identity", settings.getString(PreferenceKey.APP_USER_ID, true));
        metricsTracker.sendCustomData(testData);
    }

    /**
     * Reads the state from VpnFacade and passes its enum name, the same form the broadcast
     * receiver delivers.
     */
    private void refreshVpnState() {
        updateVpnState(VpnFacade.getConnectionState().name());
    }

    /**
     * Only acts when showAutoConnect is set. The listener is detached during the update so
     * programmatic changes fire no handler. CONNECTED enables and checks the switch. DELETED, IDLE
     * or FAILED enables and unchecks it. Any other state disables the switch and leaves it checked
     * or unchecked as it was. Names are compared case-insensitively.
     */
    public void updateVpnState(String state) {
        if (showAutoConnect) {
            launchServiceSwitch.setOnCheckedChangeListener(null);

            if (state.equalsIgnoreCase(VpnState.CONNECTED.name())) {
                launchServiceSwitch.setEnabled(true);
                launchServiceSwitch.setChecked(true);
            } else if (state.equalsIgnoreCase(VpnState.DELETED.name()) || state.equalsIgnoreCase(VpnState.IDLE.name())) {
                launchServiceSwitch.setEnabled(true);
                launchServiceSwitch.setChecked(false);
            } else {
                if (state.equalsIgnoreCase(VpnState.FAILED.name())) {
                    launchServiceSwitch.setEnabled(true);
                    launchServiceSwitch.setChecked(false);
                } else {
                    launchServiceSwitch.setEnabled(false);
                }
            }
            launchServiceSwitch.setOnCheckedChangeListener(checkChangeListener);
        }
    }

    /**
     * Does nothing unless the controller reports eligibility for sponsorship; otherwise it
     * disconnects through VpnFacade and then calls the host VpnBaseActivity's
     * connectOrDisconnectVpn.
     */
    final void stopVpnIfActive() {
        if (vpnController.isEligibleForSponsorship()) {
            VpnFacade.disconnectVpn();
            ((VpnBaseActivity) activity).connectOrDisconnectVpn();
        }
    }

    /**
     * Persists the flag and forwards it to VpnFacade as the string "true" or "false" under
     * perAppMetaDataActiveStatus.
     */
    void setPerAppMetaData(boolean isActive) {
        settings.putBoolean(PreferenceKey.IS_PER_APP_META_DATA, isActive, true);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("perAppMetaDataActiveStatus", String.valueOf(isActive));
        VpnFacade.setPreferenceValues(dataMap);
    }

    void showToast(String msg) {
        // Uses the activity captured in onViewCreated, so calling this before the view exists
        // passes a null context.
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once for each view creation by setupClickListeners; the returned listener handles the
     * menu rows and proxy buttons.
     */
    protected abstract View.OnClickListener createClickListener();

    /**
     * Each of these three helpers wraps one key and value in a new map and returns VpnFacade's
     * result code unchanged; they differ only in the key.
     */
    final ResultCode sendVpnIp(String value) {
        Map<String, String> setData = new HashMap<>();
        setData.put("setVpnIp", value);
        return VpnFacade.setVpnConfigs(setData);
    }

    final ResultCode sendVpnPort(String value) {
        Map<String, String> setData = new HashMap<>();
        setData.put("setVpnPort", value);
        return VpnFacade.setVpnConfigs(setData);
    }

    final ResultCode sendVpnSecret(String value) {
        Map<String, String> setData = new HashMap<>();
        setData.put("setVpnSecret", value);
        return VpnFacade.setVpnConfigs(setData);
    }

    /**
     * Toggles the debug settings area on the tenth tap.
     * The first tap schedules a delayed task after five seconds.
     */
    final void onVersionTapped() {
        if (!unlockScheduled) {
            unlockScheduled = true;
            handler.postDelayed(new ResetFlagClearer(this), 5000);
        }
        tapCount++;
        if (tapCount == 10) {
            if (settings.getBoolean(PreferenceKey.SETTING_AREA_UNLOCKED, true)) {
                // Lock settings area
                settings.putBoolean(PreferenceKey.SETTING_AREA_UNLOCKED, false, true);
                debugSettingsLayout.setVisibility(View.GONE);
            } else {
                // Unlock settings area
                settings.putBoolean(PreferenceKey.SETTING_AREA_UNLOCKED, true, true);
                debugSettingsLayout.setVisibility(View.VISIBLE);
            }
            tapCount = 0;
            unlockScheduled = false;
        }
    }

    /**
     * Maps the checked language radio to a language code and a region string. The device-locale
     * radio uses the system language and sets the device-locale flag. With no radio checked, both
     * values stay null and are stored as null. After storing them, it refreshes top-up
     * denominations, applies the locale to the activity and marks offers for a reload.
     */
    public final void applyLanguage() {
        int checkedId = localeRadioGroup.getCheckedRadioButtonId();
        String language = null;
        String locale = null;
        boolean shouldCallDefaultLocale = false;
        if (checkedId == R.id.english_rb) {
            language = AppUtils.LocaleCode.en.toString();
            locale = AppUtils.LocaleCode.getRegionForLocale(AppUtils.LocaleCode.en.toString());
        } else if (checkedId == R.id.indonesian_rb) {
            language = AppUtils.LocaleCode.in.toString();
            locale = AppUtils.LocaleCode.getRegionForLocale(AppUtils.LocaleCode.in.toString());
        } else if (checkedId == R.id.malay_rb) {
            language = AppUtils.LocaleCode.ms.toString();
            locale = AppUtils.LocaleCode.getRegionForLocale(AppUtils.LocaleCode.ms.toString());
        } else if (checkedId == R.id.espanol_rb) {
            language = AppUtils.LocaleCode.es.toString();
            locale = AppUtils.LocaleCode.getRegionForLocale(AppUtils.LocaleCode.es.toString());
        } else if (checkedId == R.id.vietnam_rb) {
            language = AppUtils.LocaleCode.vi.toString();
            locale = AppUtils.LocaleCode.getRegionForLocale(AppUtils.LocaleCode.vi.toString());
        } else if (checkedId == R.id.device_locale_rb) {
            language = Locale.getDefault().getLanguage();
            locale = AppUtils.getLocaleHyphenated();
            shouldCallDefaultLocale = true;
        }
        FileLogger.logInfo(TAG, "languageLocale: " + language + "" + "countryLocale: " + locale + " " + "shouldCallDefaultLocale :  " + shouldCallDefaultLocale);
        // These preferences are written before setAppLocale below, which receives the settings
        // object through getLocaleRegion.
        settings.putBoolean(PreferenceKey.IS_DEVICE_LOCALE_ACTIVE, shouldCallDefaultLocale, true);
        settings.putString(PreferenceKey.CURRENT_ACTIVE_LOCALE, language, true);
        settings.putString(PreferenceKey.CURRENT_ACTIVE_LOCALE_IN_STANDARD_FORMAT, locale, true);
        TopUpDenominationManager topUpManager = Injector.get(TopUpDenominationManager.class);
        topUpManager.refreshIfNeeded(false);
        AppUtils.setAppLocale(language, AppUtils.getLocaleRegion(settings), getActivity());
        // Clears cached meta data and requests an offer check, so they are loaded again under the
        // new language.
        MetaDataManager manager = Injector.get(MetaDataManager.class);
        manager.setCheckOffers(true);
        manager.setMetaData(null);
    }

    /**
     * Update the VPN app list
     */
    public void updateVpnList() {
        if (PerAppVpnManager.getInstance().isEnabled()) {
            boolean isPerAppVpnEnabled = settings.getBoolean(PreferenceKey.AUTO_CONNECT_VPN);
            vpnListRecycler.setVisibility(isPerAppVpnEnabled ? View.VISIBLE : View.GONE);
            if (isPerAppVpnEnabled) {
                if (isPerAppVpnEnabled) {
                    Map<Integer, CatalogData.AppInfo> sponsoredApps = new HashMap<>();
                    // Copies the campaign apps into a new map, so removing key 11111 below leaves
                    // the catalog's own map unchanged.
                    sponsoredApps.putAll(sessionManager.buildCampaignIndex().campaignApps);
                    if (sponsoredApps.containsKey(11111)) {
                        sponsoredApps.remove(11111);
                    }
                    if (vpnListAdapter == null) {
                        vpnListAdapter = PerAppVpnListAdapter.getInstance();
                        vpnListAdapter.updateApps(sponsoredApps);
                        vpnListRecycler.setAdapter(vpnListAdapter);
                    } else {
                        vpnListAdapter.updateApps(sponsoredApps);
                    }
                    // Height is only adjusted while the fragment is attached, because the
                    // dp-to-pixel conversion needs the activity.
                    if (getActivity() != null && isAdded()) {
                        int count = sponsoredApps != null ? sponsoredApps.size() : 0;
                        // Allows 55 dp per row up to four rows and caps at 215 dp beyond that,
                        // letting the list scroll. For example, 3 apps give 165 dp, 6 apps give
                        // 215 dp, and 0 apps collapse the list to 0 dp.
                        int height = count > 4 ? 215 : 55 * count;
                        int finalHeightPx = AppUtils.scaleDpToPx(height, getActivity());
                        ViewGroup.LayoutParams layoutParams = vpnListRecycler.getLayoutParams();
                        layoutParams.height = finalHeightPx;
                        vpnListRecycler.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    /**
     * The point-of-interest fetch runs only for the ROAMFREE brand; the weather refresh runs for
     * every brand.
     */
    final void refreshConfig() {
        if (Brand.isRoamfree()) {
            TriposoPlacesManager.getInstance().fetchPois();
        }
        WeatherManager.getInstance().refreshWeather();
    }

    /**
     * Registered in onCreateView, so this can arrive before onViewCreated binds dataPackLayout;
     * the null check skips that case. Otherwise the row's visibility follows the current
     * activation state.
     */
    @Override
    public void onResult(MpccActivationHandler.MpccResponse mpccResponse) {
        if (dataPackLayout != null) {
            if (MpccActivationHandler.getInstance().isMpccActivated()) {
                dataPackLayout.setVisibility(View.VISIBLE);
            } else {
                dataPackLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner class, so it can call updateVpnState on the enclosing fragment directly.
     */
    class VpnStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the action registered in onViewCreated, ignoring case, and forwards the
            // "state" extra as is.
            if (intent.getAction().equalsIgnoreCase("com.meltario.smb.android.vpn_state.roamfree")) {
                updateVpnState(intent.getStringExtra("state"));
            }
        }
    }
}
