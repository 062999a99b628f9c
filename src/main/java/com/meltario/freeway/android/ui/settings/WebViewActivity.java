/*
 * Hosts one of two fragments, chosen by intent extras: the policies list, or a policy web view
 * whose visit is tracked. In web-view mode the activity reports a sponsored web event on create
 * and connects the VPN session with a placeholder content record in onStart. In onStop it reports
 * the web session and disconnects, unless the record already reports stopped. Policies mode skips
 * all of this tracking.
 */
package com.meltario.freeway.android.ui.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.meltario.freeway.android.SessionTracker;
import com.meltario.freeway.android.VpnSessionManager;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.ui.fragments.PoliciesFragment;
import com.meltario.freeway.android.ui.fragments.PolicyWebViewFragment;
import com.meltario.smb.appsupport.FreewayUtils;

/**
 * Shows the policies list or a policy web page.
 *
 */

public class WebViewActivity extends BaseActivity {

    PoliciesFragment policiesFragment;
    PolicyWebViewFragment webViewFragment;
    private String type;
    private String url;
    private int screenId = 0;// Null Screen id for webview
    private boolean openPoliciesFragment, shouldFinishOnBack;

    private static final String TAG = WebViewActivity.class.getSimpleName();

    private CatalogData.Content eventRecord;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Absent extras take defaults: false for both flags and null for type and URL, so a bare
        // intent opens the web view.
        openPoliciesFragment = getIntent().getBooleanExtra("open_policies_fragment", false);
        shouldFinishOnBack = getIntent().getBooleanExtra("shouldFinishOnBack", false);
        type = getIntent().getStringExtra("type");
        url = getIntent().getStringExtra("com.meltario.freeway.android.extra.url");
        FileLogger.logInfo(TAG ,"shouldFinishOnBack : " + shouldFinishOnBack);
        eventRecord = createEventRecord();

        if (openPoliciesFragment) {
            policiesFragment = new PoliciesFragment();
            showFragment(policiesFragment);
        } else {
            FreewayUtils.reportSponsoredWebEvent(screenId, type, "", url);
            webViewFragment = new PolicyWebViewFragment();
            Bundle bundle = new Bundle();
            // The flag reaches the fragment as the string "true" or "false", not as a boolean.
            bundle.putString("shouldFinishOnBack", String.valueOf(shouldFinishOnBack));
            webViewFragment.setArguments(bundle);
            showFragment(webViewFragment);
        }
    }

    /**
     * Builds the record that the VPN session connects with: id and content id 0, and -1 for both
     * the end time and the usage limit in bytes.
     */
    private CatalogData.Content createEventRecord() {
        CatalogData.Content content = new CatalogData.Content();
        content.setId(0);
        content.addContentId(0);
        content.setEndTime(-1L);
        content.setUsageLimitBytes(-1L);
        return content;
    }

    @Override
    public void onStart() {
        if (!openPoliciesFragment) {
            // The connection is made only in web-view mode, and it is made before super.onStart.
            // The matching report and disconnect happen in onStop.
            VpnSessionManager.getInstance().connect(eventRecord);
        }
        super.onStart();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the web view handles back itself, the key is consumed unless shouldFinishOnBack
            // is set, in which case default back handling also runs. In policies mode
            // webViewFragment is null, so back behaves normally.
            if (webViewFragment != null && webViewFragment.handleBack()) {
                if(shouldFinishOnBack){
                    return super.onKeyDown(keyCode, event);
                }else{
                    return true;
                }
            }else{
                return super.onKeyDown(keyCode, event);
            }
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStop() {
        // A record that already reports stopped is neither reported nor disconnected here.
        if (!openPoliciesFragment && eventRecord != null && !eventRecord.isStopped()) {
            reportAndClose();
        }

        super.onStop();
    }

    private void reportAndClose() {
        SessionTracker sessionTracker = Injector.get(SessionTracker.class);
        sessionTracker.reportWebSession("0", url);

        VpnSessionManager vpnSessionManager = VpnSessionManager.getInstance();
        vpnSessionManager.disconnectIfConnected();
    }

    public void showFragment(Fragment frag) {
        FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
        // Each call replaces whatever fills the activity's content area, and the transaction is
        // not added to the back stack.
        fragTransaction.replace(android.R.id.content, frag);
        fragTransaction.commit();
    }

}
