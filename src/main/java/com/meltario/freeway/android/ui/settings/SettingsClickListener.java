/*
 * Dispatches clicks on the settings screen by view id. The clicks cover hiding the keyboard,
 * saving VPN server values, counting version taps outside production, saving a custom location,
 * storing a force-eligible operator id, and opening a typed URL in WebViewOfferActivity. Each
 * branch works through fields and helpers on the owning fragment.
 */
package com.meltario.freeway.android.ui.settings;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.EnvironmentMode;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.WebViewOfferActivity;
import com.meltario.freeway.android.R;
import com.meltario.vpn.control.VpnFacade;

class SettingsClickListener implements View.OnClickListener {

    final BaseSettingsFragment owner;


    SettingsClickListener(BaseSettingsFragment owner){
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.setting_container) {
            ((BaseActivity) owner.activity).hideKeyboard();

        } else if (id == R.id.save_configuration) {

            String vpnIp = owner.serverIpInput.getEditableText().toString();
            String vpnPort = owner.serverPortInput.getEditableText().toString();
            String vpnSecret = owner.serverSecretInput.getEditableText().toString();

            // All three fields must be non-empty. IP and port must also contain a non-whitespace
            // character, while a secret made only of spaces passes.
            if (!TextUtils.isEmpty(vpnIp) &&
                !TextUtils.isEmpty(vpnPort) &&
                !TextUtils.isEmpty(vpnSecret) &&
                 vpnIp.trim().length() != 0 &&
                 vpnPort.trim().length() != 0 &&
                 vpnSecret.length() != 0) {

                  // IP and port are compared case-insensitively, the secret exactly, with the current values. The values are sent and
                  // the VPN stopped only when at least one differs, so saving unchanged values
                  // does nothing.
                  if(!(vpnIp.equalsIgnoreCase(VpnFacade.getPrimaryValue()) &&
                       vpnPort.equalsIgnoreCase(VpnFacade.getSecondaryValue()) &&
                       vpnSecret.equals(VpnFacade.getTertiaryValue()))){
                      owner.sendVpnIp(vpnIp);
                      owner.sendVpnPort(vpnPort);
                      owner.sendVpnSecret(vpnSecret);
                      owner.stopVpnIfActive();
                  }
            }else{//VPN configuration: fill the mandatory value
                owner.showToast(owner.getResources().getString(R.string.fill_the_value));
            }

        } else if (id == R.id.company_name_container) {
            // Version taps count only in non-production builds; in production this click does
            // nothing.
            if (EnvironmentMode.isNotProduction()) {
                ((BaseActivity) owner.activity).hideKeyboard();

                owner.onVersionTapped();
            }
        } else if (id == R.id.save_custom_location) {
            owner.saveCustomLocation();
        } else if (id == R.id.btn_operator_id_for_force_eligible) {
            String operatorId = owner.operatorIdInput.getText().toString();
            // A blank field falls back to the default 3006. That value is written back into the
            // input, so the field shows what gets stored.
            if (TextUtils.isEmpty(operatorId) || operatorId.trim().length() == 0) {
                AppUtils.showToastResId(R.string.setting_default_value, Toast.LENGTH_SHORT, false);
                operatorId = String.valueOf(3006);
                owner.operatorIdInput.setText(operatorId);
            }
            int eligibleOperatorId;
            try {
                eligibleOperatorId = Integer.parseInt(operatorId);
            } catch (NumberFormatException e) {
                owner.showToast(owner.getResources().getString(R.string.fill_the_value));
                return;
            }
            owner.settings.putInt(PreferenceStore.PreferenceKey.OPERATOR_ID_FOR_FORCE_ELIGIBLE, eligibleOperatorId, true);
            // As with the sponsored-type checkbox, the new id is applied at once only when the app
            // is force-eligible.
            if (owner.settings.getBoolean(PreferenceStore.PreferenceKey.IS_APP_FORCE_ELIGIBLE, true)) {
                owner.sessionManager.refreshNow();
            }
        }
        else if (id == R.id.open_url_btn) {
            // The URL is trimmed before the blank check, so input made only of whitespace shows
            // the blank-URL toast. Any other text is passed on as the debugUrl extra.
            final String url = owner.urlInput.getText().toString().trim();
            if (!TextUtils.isEmpty(url)) {
                AppUtils.showToast(AppUtils.getStringResource(R.string._debug_url_toast_opening_webview) + url, Toast.LENGTH_LONG, false);
                //Intent to open WebViewOfferActivity
                Intent intent = new Intent(owner.activity, WebViewOfferActivity.class);
                intent.putExtra("debugUrl", url);
                owner.activity.startActivity(intent);
            }
            else {
                AppUtils.showToast(AppUtils.getStringResource(R.string._debug_url_toast_url_blank), Toast.LENGTH_LONG, false);
            }
        }
    }

}
