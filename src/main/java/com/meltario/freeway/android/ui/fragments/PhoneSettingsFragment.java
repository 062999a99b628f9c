/*
 * Hands BaseSettingsFragment one click listener, created once with each fragment instance, and
 * opens pages in WebViewActivity.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.view.View;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.ui.settings.BaseSettingsFragment;
import com.meltario.freeway.android.ui.settings.WebViewActivity;

public class PhoneSettingsFragment extends BaseSettingsFragment {

	private static final String tag = LogTags.formatMessage(LogTags.LogModule.PHONE_CLIENT, "PhoneSettingsFragment");
	
	@Override
	protected View.OnClickListener createClickListener() {
		return phoneSettingsClickListener;
	}
	
	private final View.OnClickListener phoneSettingsClickListener = new PhoneSettingsClickListener(this); 
	
	/**
	 * The title goes under the extra.type key, which the web view fragment reads as its title,
	 * while type goes under "type"; only the fixed portal address, compared ignoring case, adds
	 * shouldFinishOnBack as a boolean true.
	 */
	void openWebView(String url, String title, String type) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("com.meltario.freeway.android.extra.url", url);
        if (url.equalsIgnoreCase("http://portal.example"))
            intent.putExtra("shouldFinishOnBack", true);
		intent.putExtra("type", type);
		intent.putExtra("com.meltario.freeway.android.extra.type", title);
		startActivity(intent);
	}
}
