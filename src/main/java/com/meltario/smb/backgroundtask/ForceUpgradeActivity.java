/*
 * Shows a force-upgrade dialog when created, taking the upgrade URL from the
 * key_is_force_upgrade_app intent extra.
 */
package com.meltario.smb.backgroundtask;

import android.os.Bundle;
import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;

public class ForceUpgradeActivity extends BaseActivity{

	private static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "ForceUpgradeActivity");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String upgradeUrl =  getIntent().getStringExtra("key_is_force_upgrade_app");
		showForceUpgradeDialog(upgradeUrl);
	}
	
	public void showForceUpgradeDialog(String upgradeUrl){
		// A null or empty URL sets the flag, which passes null for the positive label and
		// listener, leaving only the negative button handled by ForceUpgradeClickListener.
		boolean isExternalLinkNull = upgradeUrl != null && !TextUtils.isEmpty(upgradeUrl) ? false : true;
		// When dialogManager is null, no dialog is shown.
		if(dialogManager != null)
			dialogManager.showTwoButtonDialog(
					getResources().getString(R.string.dialog_force_update_header),
					getResources().getString(R.string.dialog_force_update_message),
					isExternalLinkNull ? null : getResources().getString(R.string.dialog_force_update_positive_button),
					isExternalLinkNull ? null : new UpgradeLinkClickListener(this, upgradeUrl),
					getResources().getString(R.string.dialog_force_update_negative_button),
					new ForceUpgradeClickListener(this),
					507);
	}
}
