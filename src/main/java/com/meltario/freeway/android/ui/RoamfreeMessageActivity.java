/*
 * Shows a message screen whose content is picked by the "errorType" intent extra: onCreate chooses
 * a fragment, hands it the same extra and sets a matching header. The activity then watches for
 * the condition behind the message to clear. It checks data roaming or airplane mode in onResume
 * and connection state in onNetworkStateChanged, and in each case replaces itself with
 * FreewayLauncherActivity through isProduction.
 */
package com.meltario.freeway.android.ui;

import com.d.a.a.ConnectivityUtil;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.d.a.a.ConnectivityUtil;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.NetworkStateListener;
import com.meltario.freeway.android.ui.fragments.ActivateMpccFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeErrorFragment;
import com.meltario.freeway.android.ui.fragments.RoamfreeNoInternetRoamingFragment;

public class RoamfreeMessageActivity extends BaseActivity {
    private String errorType;
    private TextView headerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.meltario.freeway.android.R.layout.activity_roamfree_message);
        // Kept in a field because onResume and onNetworkStateChanged test it later; a missing
        // extra leaves it null, which gets the error fragment and no header change.
        errorType = getIntent().getStringExtra("errorType");

        headerText = (TextView) findViewById(com.meltario.freeway.android.R.id.header_textView);
        Fragment f = createFragment(errorType);
        if (f != null) {
            // commitAllowingStateLoss lets the replace go through even after state has been saved,
            // at the cost of losing it if the activity is restored.
            getSupportFragmentManager().beginTransaction().
                    replace(com.meltario.freeway.android.R.id.parent_fragment, f)
                    .commitAllowingStateLoss();
        }

        updateHeaderText(errorType);

    }

    /**
     * The roaming type maps to RoamfreeNoInternetRoamingFragment, the two MPCC types to
     * ActivateMpccFragment, and every other value, null included, to RoamfreeErrorFragment; the
     * type is copied into the fragment's arguments under the same key.
     */
    private Fragment createFragment(String errorType) {
        Fragment fragment = null;
        if ("open.no.internet.roaming".equals(errorType)) {
            fragment = new RoamfreeNoInternetRoamingFragment();
        } else if ("open.activate.mpcc.activation".equals(errorType)
                || "open.unsupported.mpcc.activation".equals(errorType)) {
            fragment = new ActivateMpccFragment();
        } else {
            fragment = new RoamfreeErrorFragment();
        }

        if (fragment != null) {
            Bundle bundle = new Bundle();
            bundle.putString("errorType",errorType);
            fragment.setArguments(bundle);
        }

        return fragment;
    }


    /**
     * Only three cases change the header; any other type, such as "open.no.internet.no.network",
     * keeps the text from the layout.
     */
    private void updateHeaderText(String errorType) {
        if ("open.no.internet.roaming".equals(errorType)) {
            headerText.setText(getString(com.meltario.freeway.android.R.string.no_net_title));
        } else if ("open.activate.mpcc.activation".equals(errorType)
                || "open.unsupported.mpcc.activation".equals(errorType)) {
            headerText.setText(getString(com.meltario.freeway.android.R.string.setup));
        } else if ("activate.roaming.pack".equals(errorType)) {
            headerText.setText(getString(com.meltario.freeway.android.R.string.encountered_a_problem));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so turning on data roaming or turning off
        // airplane mode while away sends the user on to the launcher.
        if ("open.no.internet.roaming".equals(errorType) && AppUtils.isDataRoamingEnabled(this)) {
            isProduction();
        } else if ("open.no.internet.airplane.mode.on".equals(errorType) && !AppUtils.isAirplaneModeOn(getApplicationContext())) {
            isProduction();
        }
    }

    @Override
    public void onNetworkStateChanged(Intent i, NetworkStateListener.NetworkStateEvent networkEvent) {
        super.onNetworkStateChanged(i, networkEvent);
        // networkStatus is read after the base handler has processed the event; for the no-network
        // and airplane types a CONNECTED state ends this screen.
        if (("open.no.internet.no.network".equals(errorType) || "open.no.internet.airplane.mode.on".equals(errorType))
                && networkStatus.getState() == ConnectivityUtil.ConnectionState.CONNECTED) {
            isProduction();
        }
    }

    /**
     * Starts FreewayLauncherActivity and finishes this one so it is not left in the back stack.
     */
    private void isProduction() {
        Intent intent = new Intent(this, FreewayLauncherActivity.class);
        startActivity(intent);
        finish();
    }
}
