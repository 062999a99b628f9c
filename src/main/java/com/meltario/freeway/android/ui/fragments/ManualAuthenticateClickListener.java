/*
 * Dispatches clicks on the manual authentication screen by view id. OK validates and confirms the
 * number, and the container hides the keyboard. The country name opens the country list under
 * request code 540, which the fragment's onActivityResult handles. The activation-code link goes
 * to VerificationActivity, and back shows the next fragment.
 */
package com.meltario.freeway.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meltario.freeway.android.ui.AuthenticateActivity;
import com.meltario.freeway.android.ui.BaseLauncherActivity;
import com.meltario.freeway.android.ui.CountryListActivty;
import com.meltario.freeway.android.ui.VerificationActivity;
import com.meltario.freeway.android.R;

class ManualAuthenticateClickListener implements View.OnClickListener {
    final ManualAuthenticateFragment owner;

    ManualAuthenticateClickListener(ManualAuthenticateFragment f) {
        owner = f;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok_btn) {
            // For an invalid number, validatePhoneNumber shows its own error dialog and nothing
            // else happens here.
            if (owner.validatePhoneNumber()) {
                owner.actionBar.setBackgroundColor(owner.getResources().getColor(R.color.orange_pressed));
                // The field is rewritten without one leading zero before the confirmation dialog
                // displays it.
                owner.phoneNumberEdit.setText(owner.getPhoneNumberWithoutLeadingZero());
                owner.showConfirmationDialog();
            }
        } else if (id == R.id.authenticate_activity_container) {
            ((BaseLauncherActivity) owner.getActivity()).hideKeyboard();
        } else if (id == R.id.country_name) {
            owner.startActivityForResult(new Intent(owner.getActivity(), CountryListActivty.class), 540);
        } else if (id == R.id.already_have_activation_code) {
            owner.startActivity(new Intent(owner.getActivity(), VerificationActivity.class));
            owner.getActivity().finish();
        } else if (id == R.id.back_btn) {
            ((AuthenticateActivity) owner.getActivity()).showNextFragment(true, new Bundle());
        }
    }
}
