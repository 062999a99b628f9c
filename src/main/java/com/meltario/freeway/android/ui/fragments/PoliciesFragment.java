package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.settings.WebViewActivity;
import com.meltario.freeway.android.util.FreewayTypes;

/**
 * The policies list: terms of service, privacy policy and DMCA policy, each opening its page in
 * the policy web view.
 */
public class PoliciesFragment extends Fragment implements View.OnClickListener {

    private static final String POLICY_URL = "https://app.example/<brand>/<language_code>/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_policies, container, false);
        view.findViewById(R.id.terms_of_service_textview).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy_textview).setOnClickListener(this);
        view.findViewById(R.id.dmca_policy_textview).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.terms_of_service_textview) {
            open("terms", FreewayTypes.PolicyType.TOS, FreewayTypes.Section.TERMS_OF_SERVICE, R.string.terms_service);
        } else if (id == R.id.privacy_policy_textview) {
            open("privacy", FreewayTypes.PolicyType.PRIVACY, FreewayTypes.Section.PRIVACY_POLICY, R.string.start_privacy_policy);
        } else if (id == R.id.dmca_policy_textview) {
            open("dmca", FreewayTypes.PolicyType.DMCA, FreewayTypes.Section.DMCA_POLICY, R.string.start_dmca_policy);
        }
    }

    private void open(String page, FreewayTypes.PolicyType type, FreewayTypes.Section section, int titleId) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("com.meltario.freeway.android.extra.url", AppUtils.getPolicyUrl(POLICY_URL + page, type));
        intent.putExtra("type", section.getPath());
        intent.putExtra("com.meltario.freeway.android.extra.type", getString(titleId));
        startActivity(intent);
    }
}
