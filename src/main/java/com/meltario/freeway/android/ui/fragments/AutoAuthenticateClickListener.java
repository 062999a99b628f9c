/*
 * Handles the yes and no buttons of the auto-authenticate screen. Yes logs the choice, then starts
 * permission requests with code 1002. No first moves the host activity to the next fragment,
 * flagged as coming from the self-verification page, then logs the choice.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.BaseActivity;
import com.meltario.freeway.android.R;

class AutoAuthenticateClickListener implements View.OnClickListener {
    final AutoAuthenticateFragment fragment;

    AutoAuthenticateClickListener(AutoAuthenticateFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onClick(View v) {

            // Each branch casts the host activity, so the fragment must be attached to a
            // BaseActivity for yes and to an AuthenticateActivity for no.
            if(v.getId()==R.id.yes_btn){
                fragment.showCheckingMessage("Yes");
                ((BaseActivity)fragment.getActivity()).startPermissionRequests(1002);
            }else if(v.getId()==R.id.no_btn){
                Bundle args = new Bundle();
                args.putBoolean("isFromSelfVerificationPage", true);
                ((AuthenticateActivity)fragment.getActivity()).showNextFragment(false,args);
                fragment.showCheckingMessage("No");
            }

    }
}
