/*
 * Handles clicks on the launcher's settings and welcome views by view id. Save buttons read text
 * fields and fall back to FreewayConfig or ApiUrls defaults when a field is empty or only
 * whitespace. They write both the field and the PreferenceStore entry, and show a toast on every
 * path except a typed dev key or connector pair. Other buttons start the registration, sign-in or
 * authentication screens, and two views feed tap counters on the fragment.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.meltario.freeway.android.FreewayConfig;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.catalog.ApiUrls;
import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.R;
import com.meltario.vpn.control.VpnFacade;

class SettingsClickListener implements View.OnClickListener {
    final LauncherFragment fragment;

    SettingsClickListener(LauncherFragment outer) {
        fragment = outer;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_register) {
            Intent intent = new Intent();
            intent.setAction("com.meltario.sponsered.open.register.roamfree");
            // Registration and sign-in are reached through implicit intent actions started from
            // the activity. Their results therefore go to the activity's onActivityResult under
            // 1003 and 1004, not to the fragment's.
            fragment.getActivity().startActivityForResult(intent, 1003);
        } else if (id == R.id.btn_sign_in) {
            Intent intent = new Intent();
            intent.setAction("com.meltario.sponsered.open.signin.roamfree");
            fragment.getActivity().startActivityForResult(intent, 1004);
        } else if (id == R.id.btn_save) {
            String devKey = fragment.sandboxKeyField.getText().toString();
            // Blank or whitespace-only input stores and shows the default app key, then returns
            // early without the setting_value toast. Any other input is stored untrimmed.
            if (TextUtils.isEmpty(devKey) || devKey.trim().length() == 0) {
                fragment.settings.putString(PreferenceStore.PreferenceKey.SANDBOX_KEY, FreewayConfig.getDefaultAppKey(), true);
                fragment.sandboxKeyField.setText(FreewayConfig.getDefaultAppKey());
                fragment.showToast(fragment.getResources().getString(R.string.sandbox_default_value));
                return;
            }
            fragment.settings.putString(PreferenceStore.PreferenceKey.SANDBOX_KEY, devKey, true);
            fragment.showToast(fragment.getResources().getString(R.string.setting_value));
        } else if (id == R.id.btn_save_dev_key) {
            String devKey = fragment.devKeyField.getEditableText().toString();
            String sdkEndPoint = fragment.sdkEndPointField.getEditableText().toString();
            // If either field is blank, both are replaced by their defaults, even a filled one.
            // For example, a typed key with an empty endpoint saves the default key and the
            // default endpoint.
            if (TextUtils.isEmpty(devKey) || TextUtils.isEmpty(sdkEndPoint) || devKey.trim().length() == 0 || sdkEndPoint.trim().length() == 0) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.setting_default_value), Toast.LENGTH_SHORT).show();
                devKey = FreewayConfig.getDevKey();
                sdkEndPoint = FreewayConfig.getSdkEndPoint();
                fragment.devKeyField.setText(devKey);
                fragment.sdkEndPointField.setText(sdkEndPoint);
            }
            // Both values are stored on every press, whether typed or defaulted.
            fragment.settings.putString(PreferenceStore.PreferenceKey.DEV_KEY, devKey, true);
            fragment.settings.putString(PreferenceStore.PreferenceKey.SDK_END_POINT, sdkEndPoint, true);
        } else if (id == R.id.btn_save_freeway_connector_details) {
            String connectorDevKey = fragment.freewayConnectorDevKeyField.getEditableText().toString();
            String endPoint = fragment.freewayConnectorEndPointField.getEditableText().toString();
            // Uses the same all-or-nothing fallback as the dev key pair, with the connector
            // defaults.
            if (TextUtils.isEmpty(connectorDevKey) || TextUtils.isEmpty(endPoint) || connectorDevKey.trim().length() == 0 || endPoint.trim().length() == 0) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.setting_default_value), Toast.LENGTH_SHORT).show();
                connectorDevKey = FreewayConfig.getConnectorDevKey();
                endPoint = FreewayConfig.getConnectorEndPoint();
                fragment.freewayConnectorDevKeyField.setText(connectorDevKey);
                fragment.freewayConnectorEndPointField.setText(endPoint);
            }
            fragment.settings.putString(PreferenceStore.PreferenceKey.FREEWAY_CONNECTOR_DEV_KEY, connectorDevKey, true);
            fragment.settings.putString(PreferenceStore.PreferenceKey.FREEWAY_CONNECTOR_END_POINT, endPoint, true);
        } else if (id == R.id.btn_save_freeway_prod_connector_details) {
            String prodConnectorDevKey = fragment.prodConnectorDevKey.getEditableText().toString();
            String prodConnectorEndPoint = fragment.prodConnectorEndPoint.getEditableText().toString();
            // Uses the same fallback again, with the production connector defaults.
            if (TextUtils.isEmpty(prodConnectorDevKey) || TextUtils.isEmpty(prodConnectorEndPoint) || prodConnectorDevKey.trim().length() == 0 || prodConnectorEndPoint.trim().length() == 0) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.setting_default_value), Toast.LENGTH_SHORT).show();
                prodConnectorDevKey = FreewayConfig.getProdConnectorDevKey();
                prodConnectorEndPoint = FreewayConfig.getProdConnectorEndPoint();
                fragment.prodConnectorDevKey.setText(prodConnectorDevKey);
                fragment.prodConnectorEndPoint.setText(prodConnectorEndPoint);
            }
            fragment.settings.putString(PreferenceStore.PreferenceKey.FREEWAY_PROD_CONNECTOR_DEV_KEY, prodConnectorDevKey, true);
            fragment.settings.putString(PreferenceStore.PreferenceKey.FREEWAY_PROD_CONNECTOR_END_POINT, prodConnectorEndPoint, true);
        } else if (id == R.id.btn_save_freeway_details) {
            String freewayHost = fragment.freewayHostField.getText().toString();
            // A blank host displays ApiUrls.getHost(settings), read before the endpoint preference
            // is set to an empty string. A typed host is stored as the endpoint.
            if (TextUtils.isEmpty(freewayHost) || freewayHost.trim().length() == 0) {
                Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.setting_default_value), Toast.LENGTH_SHORT).show();
                freewayHost = ApiUrls.getHost(fragment.settings);
                fragment.freewayHostField.setText(freewayHost);
                fragment.settings.putString(PreferenceStore.PreferenceKey.FREEWAY_API_ENDPOINT, "", true);
            } else {
                fragment.settings.putString(PreferenceStore.PreferenceKey.FREEWAY_API_ENDPOINT, freewayHost, true);
            }
            // In both cases the VPN endpoint becomes the host with the version 2 path appended
            // directly.
            VpnFacade.setCustomEndpoint(freewayHost + ApiUrls.getVersion2Path());
        } else if (id == R.id.authenticate_text) {
            fragment.startActivity(new Intent(fragment.getActivity(), AuthenticateActivity.class));
        } else if (id == R.id.next) {
            // Unlike authenticate_text, next also finishes the current activity after starting
            // AuthenticateActivity.
            fragment.startActivity(new Intent(fragment.getActivity(), AuthenticateActivity.class));
            fragment.getActivity().finish();
        } else if (id == R.id.setting_text_container) {
            // Taps on the settings container count toward the second tap sequence, whose counter
            // ResetSecondTapFlagsRunnable clears.
            fragment.countSecondTapToggleDrawer();
        } else if (id == R.id.freeway_welcome_txt
                && !fragment.getResources().getBoolean(R.bool.is_development)) {
            // Welcome text taps are counted only when is_development is false.
            fragment.countFirstTapForReport();
        }
    }
}
