/*
 * Handles the OK button of the usage-permission dialog. It sets settingsOpened and records a
 * PREREGISTER_SCREEN event with the permission step and any MCC, MNC and operator name. It then
 * tries to open the system usage-access settings. On success it dismisses the dialog and shows a
 * help toast. A SecurityException replaces the dialog with alert 522, whose OK reopens it through
 * ManualSettingsClickListener. Any other failure shows a can't-launch toast and leaves the dialog
 * open.
 */
package com.meltario.freeway.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.d.core.util.Injector;
import com.d.core.app.ContextApplication;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.R;

import java.util.HashMap;
import java.util.Map;

class UsageAccessClickListener implements View.OnClickListener {

    final UsagePermissionDialog dialog;

    UsageAccessClickListener(UsagePermissionDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The flag is set before the launch attempt, so it is true even when the settings screen
        // fails to open.
        dialog.settingsOpened = true;
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        String operatorName = Fonts.getNetworkOperatorName(ContextApplication.getContext());
        String[] mccMnc = Fonts.getMccMnc(ContextApplication.getContext());

        Map<String, Object> params = new HashMap<>();
        params.put(MetricsTracker.EventParam.screenName.toString(), MetricsTracker.OnboardingStep.PERMISSION.toString());

        // MCC and MNC are taken from the first two array entries. The operator name is added only
        // when it is non-empty.
        if (mccMnc != null && mccMnc.length > 0) {
            params.put(MetricsTracker.EventParam.mcc.toString(), mccMnc[0]);
            params.put(MetricsTracker.EventParam.mnc.toString(),mccMnc[1]);
        }
        if (!TextUtils.isEmpty(operatorName)) {
            params.put(MetricsTracker.EventParam.operatorName.toString(), operatorName);
        }

        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.PREREGISTER_SCREEN, params);

        try{

            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The context is the Activity that UsagePermissionDialog cast it to, so the intent
            // needs no new-task flag.
            dialog.context.startActivity(intent);
            dialog.dialog.dismiss();
            AppUtils.showToast(
                    AppUtils.getStringResource(R.string.enable_usage_access_help_overlay_msg),
                    Toast.LENGTH_LONG,false);
        }
        catch(java.lang.SecurityException e){
            dialog.dialog.dismiss();
            dialog.dialogManager.showOkDialog(
                    AppUtils.getStringResource(R.string.dialog_header_alert),
                    AppUtils.getStringResource(R.string.open_phone_usage_access_setting_manualy),
                    522, new ManualSettingsClickListener(this));
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(
                    AppUtils.getStringResource(R.string.can_not_launch),
                    Toast.LENGTH_LONG,false);
        }
        catch(Exception e) {
            AppUtils.showToast(
                    AppUtils.getStringResource(R.string.can_not_launch),
                    Toast.LENGTH_LONG,false);
        }
    }

}
