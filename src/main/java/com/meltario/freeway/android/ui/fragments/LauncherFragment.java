/*
 * Builds the launcher screen and its side drawer of developer settings, loading each control's
 * initial value from the injected PreferenceStore and from FreewayConfig. onCreateView wires every
 * button and text tap to one shared SettingsClickListener and each checkbox to its own listener
 * class, and those listeners reach back into this fragment's package-private fields such as
 * settings, sandboxKeyField and sandboxContainer. Two package-private tap counters toggle debug
 * logs, or lock and unlock the drawer's debug area, after ten calls inside a 5000 ms timer window.
 * onResume hides the next button when the hosting activity was opened with isFromHelp.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.FreewayConfig;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;
import com.meltario.vpn.control.VpnFacade;

/**
 * Launcher screen with a settings drawer holding developer options.
 */
public class LauncherFragment extends Fragment {
    /**
     * Package-private so HttpsCheckListener can log under the same tag.
     */
    static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "LauncherFragment");
    /**
     * Assigned at the start of onCreateView, before any listener is attached, because every
     * checkbox listener reads or writes through it.
     */
    PreferenceStore settings;
    private Button nextButton;
    private CheckBox forceVerizonCheckBox;
    private CheckBox forceAttCheckBox;
    EditText freewayHostField;
    private CheckBox useSandboxCheckBox;
    EditText sandboxKeyField;
    LinearLayout sandboxContainer;
    private EditText attHostField;
    private EditText portField;
    private Button saveButton, saveDetailsButton;
    private Button saveFreewayDetailsButton;
    private TextView settingsText;
    private TextView welcomeText;
    private CheckBox useHttpsCheckBox;
    private LinearLayout drawerDebugContainer;
    EditText devKeyField;
    EditText sdkEndPointField;
    private Button saveDevKeyButton;
    EditText freewayConnectorDevKeyField;
    EditText freewayConnectorEndPointField;
    EditText prodConnectorDevKey;
    EditText prodConnectorEndPoint;
    private Button saveFreewayConnectorButton;
    private Button saveProdConnectorButton;
    private TextView registerText;
    private TextView signInText;
    /**
     * A single listener instance is shared by every clickable view set up in onCreateView.
     */
    private final View.OnClickListener clickListener = new SettingsClickListener(this);
    private BaseActivity hostActivity;

    /**
     * State for countFirstTapForReport: the flag marks that a 5000 ms timer has already been
     * posted for the current window, so later taps in that window do not post another.
     */
    private Handler firstTapHandler = new Handler();
    boolean firstTapTimerArmed;
    int firstTapCount = 0;
    /**
     * Same state for countSecondTapToggleDrawer, kept separate so the two tap gestures count
     * independently.
     */
    private Handler secondTapHandler = new Handler();
    boolean secondTapTimerArmed;
    int secondTapCount = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_launcher, null);
        settings = Injector.get(PreferenceStore.class);
        // The host must be a BaseActivity or this cast throws; the reference is kept as
        // showToast's context.
        hostActivity = (BaseActivity) getActivity();
        drawerDebugContainer = (LinearLayout) view.findViewById(R.id.drawer_debug_value_container);
        nextButton = (Button) view.findViewById(R.id.next);
        settingsText = (TextView) view.findViewById(R.id.settings_text);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.setting_text_container);

        linearLayout.setOnClickListener(clickListener);

        // The debug area state read here is mirrored again by countSecondTapToggleDrawer: visible
        // with white settings text when unlocked, hidden with dark grey text when locked.
        boolean displayDrawer = settings.getBoolean(PreferenceStore.PreferenceKey.DRAWER_AREA_UNLOCKED, true);

        if (displayDrawer) {
            drawerDebugContainer.setVisibility(View.VISIBLE);
            settingsText.setTextColor(getResources().getColor(R.color.white));
        } else {
            drawerDebugContainer.setVisibility(View.GONE);
            settingsText.setTextColor(getResources().getColor(R.color.grey_text_dark));
        }


        nextButton.setOnClickListener(clickListener);

        attHostField = (EditText) view.findViewById(R.id.edit_att_host);

        freewayHostField = (EditText) view.findViewById(R.id.edit_freeway_host);

        saveFreewayDetailsButton = (Button) view.findViewById(R.id.btn_save_freeway_details);

        sandboxKeyField = (EditText) view.findViewById(R.id.use_sandbox_textfield);
        saveButton = (Button) view.findViewById(R.id.btn_save);
        useSandboxCheckBox = (CheckBox) view.findViewById(R.id.use_sandbox_key);
        sandboxContainer = (LinearLayout) view.findViewById(R.id.use_sandbox_rl);
        saveButton.setOnClickListener(clickListener);
        // SandboxCheckListener is attached later, so this initial setChecked does not run it; the
        // branch below does the same work inline.
        useSandboxCheckBox.setChecked(settings.getBoolean(PreferenceStore.PreferenceKey.IS_SANDBOX_KEY, true));
        if(useSandboxCheckBox.isChecked()) {
            sandboxContainer.setVisibility(View.VISIBLE);
            String sandboxKey = settings.getString(PreferenceStore.PreferenceKey.SANDBOX_KEY, true);

            // Both null and empty count as unset; the default app key is then saved so the stored
            // value and the field agree.
            if (TextUtils.isEmpty(sandboxKey)) {
                sandboxKey = FreewayConfig.getDefaultAppKey();
                settings.putString(PreferenceStore.PreferenceKey.SANDBOX_KEY, sandboxKey, true);
            }
            sandboxKeyField.setText(sandboxKey);
        } else {
            sandboxContainer.setVisibility(View.GONE);
            // With the checkbox off, any stored sandbox key is cleared on every screen load.
            settings.putString(PreferenceStore.PreferenceKey.SANDBOX_KEY, null, true);

        }


        // Procedurally set the feeway override text field.
        final String FREEWAY_HOST = settings.getString(PreferenceStore.PreferenceKey.FREEWAY_API_ENDPOINT, true);

        // An absent or empty stored endpoint means no override, so the field shows the host
        // ApiUrls derives from the settings instead.
        if (TextUtils.isEmpty(FREEWAY_HOST)) {
            String DEFAULT_FREEWAY_HOST = ApiUrls.getHost(settings);
            freewayHostField.setText(DEFAULT_FREEWAY_HOST);
        } else {
            freewayHostField.setText(FREEWAY_HOST);
        }

        // The att host, port and save-details controls stay hidden; saveDetailsButton still gets
        // the shared click listener below.
        attHostField.setVisibility(View.GONE);
        portField = (EditText) view.findViewById(R.id.edit_port);
        portField.setVisibility(View.GONE);
        saveDetailsButton = (Button) view.findViewById(R.id.btn_save_details);
        saveDetailsButton.setVisibility(View.GONE);
        attHostField.setVisibility(View.GONE);

        devKeyField = (EditText) view.findViewById(R.id.dev_key);
        sdkEndPointField = (EditText) view.findViewById(R.id.sdk_end_point);
        saveDevKeyButton = (Button) view.findViewById(R.id.btn_save_dev_key);
        freewayConnectorDevKeyField = (EditText) view.findViewById(R.id.freeway_connector_dev_key);
        freewayConnectorEndPointField = (EditText) view.findViewById(R.id.freeway_connector_end_point);
        saveFreewayConnectorButton = (Button) view.findViewById(R.id.btn_save_freeway_connector_details);

        prodConnectorDevKey = (EditText) view.findViewById(R.id.freeway_prod_connector_dev_key);
        prodConnectorEndPoint = (EditText) view.findViewById(R.id.freeway_prod_connector_end_point);
        saveProdConnectorButton = (Button) view.findViewById(R.id.btn_save_freeway_prod_connector_details);

        registerText = (TextView) view.findViewById(R.id.btn_register);
        welcomeText = (TextView) view.findViewById(R.id.freeway_welcome_txt);
        welcomeText.setOnClickListener(clickListener);
        // Sound effects are off so repeated taps on the welcome text make no click sound.
        welcomeText.setSoundEffectsEnabled(false);

        signInText = (TextView) view.findViewById(R.id.btn_sign_in);
        signInText.requestFocus();


        registerText.setOnClickListener(clickListener);
        signInText.setOnClickListener(clickListener);


        applyFonts(view);

        forceAttCheckBox = (CheckBox) view.findViewById(R.id.force_att);
        forceVerizonCheckBox = (CheckBox) view.findViewById(R.id.force_verizon);

        // These two listeners are attached before setChecked, so restoring a stored true value
        // fires them and writes the same value back; CompoundButton only notifies when the state
        // actually changes.
        forceVerizonCheckBox.setOnCheckedChangeListener(new VerizonCheckListener(this));
        forceAttCheckBox.setOnCheckedChangeListener(new AttCheckListener(this));
        useSandboxCheckBox.setOnCheckedChangeListener(new SandboxCheckListener(this));
        forceAttCheckBox.setChecked(settings.getBoolean(PreferenceStore.PreferenceKey.USE_ATT, true));
        forceVerizonCheckBox.setChecked(settings.getBoolean(PreferenceStore.PreferenceKey.USE_VERIZON, true));

        // The secure mode is applied directly here because setChecked below notifies
        // HttpsCheckListener only when the stored value differs from the checkbox's current state.
        final boolean useHttps = settings.getBoolean(PreferenceStore.PreferenceKey.USE_HTTPS, true);
        // Set initial secure state.
        ApiUrls.setSecure(useHttps);
        VpnFacade.setHttpsMode(useHttps);
        useHttpsCheckBox = (CheckBox) view.findViewById(R.id.use_https);
        useHttpsCheckBox.setOnCheckedChangeListener(new HttpsCheckListener(this));
        useHttpsCheckBox.setChecked(settings.getBoolean(PreferenceStore.PreferenceKey.USE_HTTPS, true));

        // Developer key and endpoint fields are filled from FreewayConfig, not from the
        // PreferenceStore.
        devKeyField.setText(FreewayConfig.getDevKey());
        freewayConnectorDevKeyField.setText(FreewayConfig.getConnectorDevKey());
        prodConnectorDevKey.setText(FreewayConfig.getProdConnectorDevKey());
        sdkEndPointField.setText(FreewayConfig.getSdkEndPoint());
        freewayConnectorEndPointField.setText(FreewayConfig.getConnectorEndPoint());
        prodConnectorEndPoint.setText(FreewayConfig.getProdConnectorEndPoint());
        saveDetailsButton.setOnClickListener(clickListener);
        saveDevKeyButton.setOnClickListener(clickListener);

        saveFreewayConnectorButton.setOnClickListener(clickListener);

        saveProdConnectorButton.setOnClickListener(clickListener);

        saveFreewayDetailsButton.setOnClickListener(clickListener);

        TextView authenticateText = (TextView) view.findViewById(R.id.authenticate_text);

        authenticateText.setOnClickListener(clickListener);

        DrawerLayout drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerStateListener(this));

        setupDebugOptions(view);
        return view;
    }

    private void setupDebugOptions(View view) {
        // The is_development resource decides whether the debug_options block is shown at all,
        // independent of the drawer lock state flipped by the tap gesture.
        boolean isDevFlavor = getContext().getResources().getBoolean(R.bool.is_development);
        LinearLayout hiddenOptionsContainer = (LinearLayout) view.findViewById(R.id.debug_options);
        int visibility = isDevFlavor ? View.VISIBLE : View.GONE;
        hiddenOptionsContainer.setVisibility(visibility);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A missing isFromHelp extra defaults to false, so the next button shows unless the
        // activity was started with isFromHelp set to true; this runs on each resume, so it
        // follows the activity's current intent.
        if (!getActivity().getIntent().getBooleanExtra("isFromHelp", false)) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    private void applyFonts(View view) {
        // nextButton is already bound, so it is styled through the field; the other headings are
        // looked up by id and must be TextViews.
        nextButton.setTypeface(Fonts.fontMedium);
        ((TextView) view.findViewById(R.id.freeway_welcome_txt)).setTypeface(Fonts.fontCondensed);
        ((TextView) view.findViewById(R.id.freeway_app_desc)).setTypeface(Fonts.fontLight);
        ((TextView) view.findViewById(R.id.click2sdx_heading_tv)).setTypeface(Fonts.fontCondensed);
        ((TextView) view.findViewById(R.id.freeway_connector_heading_tv)).setTypeface(Fonts.fontCondensed);
        ((TextView) view.findViewById(R.id.freeway_prod_connector_heading_tv)).setTypeface(Fonts.fontCondensed);

    }

    // Ten taps within the 5 second window toggle debug logs while the drawer area is unlocked.
    final void countFirstTapForReport() {
        // Example: the first call arms the timer and makes the count 1; if the tenth call comes
        // inside the 5000 ms window the count reaches 10, debug logs toggle only when the drawer
        // area is unlocked, and the count and flag go back to 0 and false.
        if (!firstTapTimerArmed) {
            firstTapTimerArmed = true;
            firstTapHandler.postDelayed(new ResetFirstTapFlagsRunnable(this), 5000);
        }
        // The count resets on reaching 10 even when the drawer is locked, so with a locked drawer
        // the tenth tap has no effect.
        if (++firstTapCount == 10) {
			if (settings.getBoolean(PreferenceStore.PreferenceKey.DRAWER_AREA_UNLOCKED, true)) {
				AppUtils.toggleDebugLogs(settings);
			}
            firstTapCount = 0;
            firstTapTimerArmed = false;
        }
    }

    /**
     * Uses the host activity captured in onCreateView as the toast context.
     */
    void showToast(String text) {
        Toast toast = Toast.makeText(hostActivity, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    // Ten taps within the 5 second window lock or unlock the drawer debug area.
    final void countSecondTapToggleDrawer() {
        // Arms a single 5000 ms timer per window, as in countFirstTapForReport.
        if (!secondTapTimerArmed) {
            secondTapTimerArmed = true;
            secondTapHandler.postDelayed(new ResetSecondTapFlagsRunnable(this), 5000);
        }
        if (++secondTapCount == 10) {

            // Flips DRAWER_AREA_UNLOCKED, persists it, and updates the same two views onCreateView
            // sets from it, so the screen matches the stored state without reloading.
            boolean isDebug = settings.getBoolean(PreferenceStore.PreferenceKey.DRAWER_AREA_UNLOCKED, true);

            if (isDebug) {
                settings.putBoolean(PreferenceStore.PreferenceKey.DRAWER_AREA_UNLOCKED, false, true);
                drawerDebugContainer.setVisibility(View.GONE);
                settingsText.setTextColor(getResources().getColor(R.color.grey_text_dark));
            } else {
                settings.putBoolean(PreferenceStore.PreferenceKey.DRAWER_AREA_UNLOCKED, true, true);
                drawerDebugContainer.setVisibility(View.VISIBLE);
                settingsText.setTextColor(getResources().getColor(R.color.white));
            }

            // Counts restart after each toggle, so another ten taps are needed to flip the state
            // back.
            secondTapCount = 0;
            secondTapTimerArmed = false;
        }
    }

}
