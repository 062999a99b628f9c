/*
 * Builds and shows a custom, non-cancelable dialog that asks the user to grant usage access, and
 * holds the state around it. Its context must be an Activity: the constructor casts it to create
 * the DialogManager, and show casts it again. show wires the OK button to
 * UsageAccessClickListener, which may also use dialogManager for fallback alert 522; dismiss
 * closes both. isSupported only forwards to AppUtils.hasUsageStatsPermission.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.g_2;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.R;

import java.util.HashMap;
import java.util.Map;

public class UsagePermissionDialog {
    Context context;
    /**
     * Null until show() runs. Each call to show() replaces it with a new Dialog.
     */
    Dialog dialog = null;
    public DialogManager dialogManager;
    /**
     * Set by UsageAccessClickListener when its button is pressed, and kept by the home while an
     * offer still runs after the check. Cleared only by reset().
     */
    boolean settingsOpened = false;


    public UsagePermissionDialog(Context con) {
        context = con;

        // A context that is not an Activity throws ClassCastException here.
        dialogManager = BaseFreewayApplicationLib.getInstance().createDialog((Activity)context);
    }

    public static UsagePermissionDialog create(Context con) {
        return new UsagePermissionDialog(con);
    }

    public static boolean isSupported(Context c) {
        return AppUtils.hasUsageStatsPermission(c);
    }

    public void show() {

        // Nothing is shown over a finishing activity, and dialog keeps its previous value.
        if (((Activity) context).isFinishing()) return;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Back presses and outside touches cannot close it, so only the OK button or dismiss()
        // does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        ((TextView) dialog.findViewById(R.id.app_name_tv)).setTypeface(Fonts.fontMedium);
        ((TextView) dialog.findViewById(R.id.vpn_dialog_header_tv)).setTypeface(Fonts.fontLight);
        ((TextView) dialog.findViewById(R.id.permission_description_tv)).setTypeface(Fonts.fontLight);

        ImageView imgView = (ImageView) dialog.findViewById(R.id.gif_Image);
        g_2.b(context)
                .a(Integer.valueOf(R.drawable.freeway_android))
                .h()
                .a(com.b.a.d.b.b_2.SOURCE)
                .c()
                .a(imgView);

        Button okButton = (Button) dialog.findViewById(R.id.setting_usage_ok);
        okButton.setTypeface(Fonts.fontMedium);
        okButton.setOnClickListener(new UsageAccessClickListener(this));
        dialog.show();

    }

    public void dismiss() {
        // The null and isShowing checks let dismiss run before show, or twice, without error.
        if(dialog!=null && dialog.isShowing())
            dialog.dismiss();
        if(dialogManager!=null && dialogManager.isDialogShowing(522))
            dialogManager.dismissDialog(522);
    }

    public boolean isSettingsOpened() {
        return settingsOpened;
    }

    public void reset() {
        this.settingsOpened = false;
    }

    public void showError(String message) {
        if(dialogManager!=null) {
            // Alert id 550 uses EmptyClickListener, so its OK runs no further action. Nothing is
            // shown when dialogManager is null.
            dialogManager.showOkDialog(AppUtils.getStringResource(R.string.dialog_header_alert),
                    message, 550, new EmptyClickListener(this));
        }
    }


    public void reportUsageAccess(MetricsTracker metricsTracker, boolean granted){
        Map<String, Object> params = new HashMap<>();
        // The granted flag is sent as the string "Yes" or "No", not as a boolean.
        params.put(MetricsTracker.EventParam.granted.toString(),granted?"Yes":"No");

        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.USAGE_ACCESS_PERMISSION,params);
    }

}
