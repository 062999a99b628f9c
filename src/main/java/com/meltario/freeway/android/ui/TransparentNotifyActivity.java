/*
 * Shows a notice asking the user to turn on an active offer for the app named in the "appName"
 * extra, with a don't-show checkbox and an OK button wired to separate listeners. When the
 * AUTO_CONNECT_VPN setting is on, or the user presses back, the activity finishes and hands the
 * app name to RunningProcessTimer.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.smb.backgroundtask.RunningProcessTimer;

public class TransparentNotifyActivity extends BaseActivity {

    TextView activeOfferText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.meltario.freeway.android.R.layout.activity_transparent_notify);
        activeOfferText = (TextView) findViewById(com.meltario.freeway.android.R.id.turn_on_active_offer_text);

        final Bundle extras = getIntent().getExtras();
        String appName = extras.getString("appName");

        // isOverpassOffer, false when absent, picks between two format strings; the app name is
        // passed as both format arguments.
        if (extras.getBoolean("isOverpassOffer", false)) {
            activeOfferText.
                    setText(String.format(getResources().getString(com.meltario.freeway.android.R.string.turn_on_active_offer_text_overpass), appName, appName));
        } else {
            activeOfferText.setText(String.format(getResources().getString(com.meltario.freeway.android.R.string.turn_on_active_offer_text), appName, appName));
        }

        CheckBox dontShowCheckBox = (CheckBox) findViewById(com.meltario.freeway.android.R.id.dont_show_checkbox);
        dontShowCheckBox.setOnCheckedChangeListener(new TurnActiveOfferCheckListener(this));
        Button btnOk = (Button) findViewById(com.meltario.freeway.android.R.id.btn_ok);

        btnOk.setOnClickListener(new com.meltario.freeway.android.ui.NotificationActionClickListener(this));
    }


    @Override
    public void onResume() {
        super.onResume();
        // The preference counts as true when never set. finish only schedules the close, so the
        // timer call after it still runs.
        if (settings2.getBoolean(PreferenceKey.AUTO_CONNECT_VPN, true)) {
            finish();
            RunningProcessTimer timer = Injector.get(RunningProcessTimer.class);
            timer.setTopPackageName(getIntent().getExtras().getString("appName"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back press sets the OK-selected flag before closing, then updates the timer the same way
        // onResume does.
        AppUtils.AppFlag.IS_NOTIFICATION_DIALOG_OK_SELECTED.setEnabled(true);
        finish();
        RunningProcessTimer timer = Injector.get(RunningProcessTimer.class);
        timer.setTopPackageName(getIntent().getExtras().getString("appName"));
    }


}
