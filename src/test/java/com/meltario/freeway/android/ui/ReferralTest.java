package com.meltario.freeway.android.ui;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.FriendInviteNewUserFragment;
import com.meltario.freeway.android.ui.fragments.ReferralShareFragment;
import com.meltario.freeway.android.ui.fragments.UserInfoFragment;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The referral steps: intro, the profile form (saved on the server), then the share link. */
public class ReferralTest extends ScreenTest {

    @Test
    public void profileIsSavedAndAShareLinkIsMade() throws Exception {
        FriendInvitationActivity screen = open(FriendInvitationActivity.class);
        assertTrue(shown(screen) instanceof FriendInviteNewUserFragment);

        click(screen, R.id.sign_up_btn);
        assertTrue(shown(screen) instanceof UserInfoFragment);
        ((EditText) screen.findViewById(R.id.edit_txt_name)).setText("Ana");
        ((EditText) screen.findViewById(R.id.edit_txt_lastname)).setText("Cruz");
        ((EditText) screen.findViewById(R.id.edit_txt_emailaddress)).setText("ana@example.com");
        click(screen, R.id.female_radio_button);
        ((TextView) screen.findViewById(R.id.birthday_year_tv)).setText("1990");
        ((TextView) screen.findViewById(R.id.birthday_month_tv)).setText("March");
        click(screen, R.id.submit_btn);

        waitFor(() -> shown(screen) instanceof ReferralShareFragment);
        assertFalse(TextUtils.isEmpty(prefs().getString(PreferenceKey.USER_PROFILE, true)));
        JSONObject profile = new JSONObject(ScreensSupport.session().getString("profile"));
        assertEquals("Ana", profile.getJSONObject("userDetail").getString("firstName"));
        assertEquals("manual", profile.getString("type"));

        waitFor(() -> ((TextView) screen.findViewById(R.id.link_text)).getText().length() > 0);
        String link = ((TextView) screen.findViewById(R.id.link_text)).getText().toString();
        assertTrue(link, link.startsWith("http"));
    }

    private static Object shown(FriendInvitationActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
