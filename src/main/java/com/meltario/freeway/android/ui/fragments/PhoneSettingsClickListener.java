package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.ApplicationRaterActivity;
import com.meltario.freeway.android.ui.IntroActivity;
import com.meltario.freeway.android.ui.RequestAnAppActivity;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.freeway.android.util.FreewayTypes;

/**
 * The settings rows of PhoneSettingsFragment, told apart by the clicked view's id.
 */
class PhoneSettingsClickListener implements View.OnClickListener {

    private static final String PORTAL_URL = "http://portal.example";
    private static final String ABOUT_URL = "https://app.example/<brand>/<language_code>/about";

    final PhoneSettingsFragment fragment;

    PhoneSettingsClickListener(PhoneSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.rate_freeway_rll) {
            Intent intent = new Intent(fragment.activity, ApplicationRaterActivity.class);
            intent.putExtra("rate_option_from_setting", true);
            fragment.startActivity(intent);
        } else if (id == R.id.help_rll || id == R.id.btn_help) {
            Intent intent = new Intent(fragment.activity, IntroActivity.class);
            intent.putExtra("isFromHelp", true);
            fragment.startActivity(intent);
        } else if (id == R.id.contact_rll) {
            AppUtils.sendFeedbackEmail(fragment.activity, new String[]{AppUtils.getSupportEmail()},
                    AppUtils.getAppLabel(fragment.activity));
        } else if (id == R.id.btn_policies || id == R.id.roamfree_btn_policies) {
            Intent intent = new Intent(fragment.activity, WebViewActivity.class);
            intent.putExtra("open_policies_fragment", true);
            fragment.startActivity(intent);
        } else if (id == R.id.btn_request_app) {
            fragment.startActivity(new Intent(fragment.activity, RequestAnAppActivity.class));
        } else if (id == R.id.btn_reset || id == R.id.btn_reset_data_usage) {
            fragment.loadUserData();
        } else if (id == R.id.btn_sign_out || id == R.id.sign_out_rll) {
            BaseFreewayApplicationLib.getInstance().openSignInActivity(fragment.activity);
        } else if (id == R.id.btn_locale_change) {
            fragment.applyLanguage();
        } else if (id == R.id.data_pack) {
            fragment.openWebView(PORTAL_URL, AppUtils.getStringResource(R.string.data_packs),
                    FreewayTypes.Section.DATA_PACKS.getPath());
        } else if (id == R.id.smart_load_rll) {
            fragment.openWebView(PORTAL_URL, AppUtils.getStringResource(R.string.smart_load),
                    FreewayTypes.Section.SMART_LOAD.getPath());
        } else if (id == R.id.about_rll) {
            fragment.openWebView(AppUtils.getPolicyUrl(ABOUT_URL, FreewayTypes.PolicyType.TOS),
                    AppUtils.getStringResource(R.string.about), FreewayTypes.Section.ABOUT.getPath());
        }
    }
}
