/*
 * Shows a crash notice after the app was killed. onCreate first stores IS_APP_IS_KILLED as true in
 * PreferenceStore, then builds a dialog from the dialogwithok layout with the app name as title
 * and the crash text formatted with that name; the OK button is handed to ForceCloseClickListener
 * together with this activity.
 */
package com.meltario.smb.backgroundtask;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.R;

public class ForceCloseDialogActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.adjustLayoutScaling(this);
        super.onCreate(savedInstanceState);
        
        PreferenceStore prefStore = Injector.get(PreferenceStore.class);
        prefStore.putBoolean(PreferenceStore.PreferenceKey.IS_APP_IS_KILLED, true, true);
        
        showCrashDialog();
    }

    private void showCrashDialog() {
        ContextThemeWrapper wrapper;
        // API 11 and higher get the Holo light dialog theme without action bar; older versions use
        // the light theme without title bar.
        if (Build.VERSION.SDK_INT >= 11)
            wrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        else
            wrapper = new ContextThemeWrapper(this, android.R.style.Theme_Light_NoTitleBar);

        Dialog dialog = new Dialog(wrapper);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogwithok);
        // Replaces the window's default background with a transparent one, so only the layout
        // draws a background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither back presses nor taps outside close it, so the dialog stays until the OK
        // button's listener acts.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        TextView titleTextView = (TextView)dialog.findViewById(R.id.title);
        TextView dialogTextView = (TextView)dialog.findViewById(R.id.message);

        titleTextView.setText(getString(R.string.app_name));
        dialogTextView.setText(String.format(getString(R.string.crash_text), getString(R.string.app_name)));
        titleTextView.setTypeface(Fonts.fontLight);
        dialogTextView.setTypeface(Fonts.fontLight);
        btnOk.setTypeface(Fonts.fontMedium);
        btnOk.setOnClickListener(new ForceCloseClickListener(ForceCloseDialogActivity.this));
        dialog.show();
    }
}
