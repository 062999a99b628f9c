/*
 * Keeps UserInfoFragment.gender in step with the gender radio group: checking either radio button
 * copies that button's label text into the field, which submitUserInfo later sends.
 */
package com.meltario.freeway.android.ui.fragments;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.meltario.freeway.android.R;

class GenderChangeListener implements RadioGroup.OnCheckedChangeListener {
    final UserInfoFragment fragment;

    GenderChangeListener(UserInfoFragment fragment) {
        this.fragment = fragment;
    }

@Override
    public void onCheckedChanged(RadioGroup group,int checkedId) {
        // Any other id, such as the -1 a cleared group passes, leaves gender as it was.
        if(checkedId==R.id.male_radio_button){
            fragment.gender=fragment.maleRadio.getText().toString();
        }else if(checkedId==R.id.female_radio_button){
            fragment.gender=((RadioButton)group.findViewById(checkedId)).getText().toString();
        }
    }
}
