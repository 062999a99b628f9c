/*
 * Hosts a sequence of referral screens, each a fragment placed in the activity's content view.
 * onCreate picks the first screen from whether a stored user profile string is empty, and later
 * steps arrive through calls to showStep. showStep builds the fragment into currentFragment, then
 * either commits it at once or, while the activity is paused, records the page and back-stack flag
 * so that onPostResume commits it later. The all-set share page first empties the back stack, so
 * the steps before it are dropped.
 */
package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.d.a.a.LogTags;
import com.meltario.freeway.android.FacebookHandler;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.ui.fragments.FriendInviteEarnFragment;
import com.meltario.freeway.android.ui.fragments.FriendInviteNewUserFragment;
import com.meltario.freeway.android.ui.fragments.ReferralShareFragment;
import com.meltario.freeway.android.ui.fragments.UserInfoFragment;
import com.meltario.freeway.android.util.FreewayTypes.ReferralPage;

public class FriendInvitationActivity extends BaseActivity
{

    private static final String logTag = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "FriendInvitationActivity");
    private Fragment currentFragment;
    private ReferralPage pendingStep;
    /**
     * Starts true, so the showStep call made from onCreate commits at once instead of being
     * deferred. onPause clears it and onPostResume sets it again.
     */
    private boolean resumed = true;
    private boolean pendingAddToBackStack = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With a non-empty stored profile the flow opens on the earn page, otherwise on the
        // user-info intro. Neither first screen goes on the back stack, so Back from it finishes
        // the activity.
        if (!TextUtils.isEmpty(settings2.getString(PreferenceStore.PreferenceKey.USER_PROFILE, true)))
        {
            showStep(ReferralPage.EARN_PAGE, false);
        }
        else
        {
            showStep(ReferralPage.USER_INFO_INTRO, false);
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        resumed = true;

        // Only the last page requested while paused is kept, since each deferred showStep
        // overwrites pendingStep and rebuilds currentFragment, so the two still match here.
        // Clearing pendingStep afterwards stops a later resume from committing the same fragment
        // again.
        if ((pendingStep != null) && (currentFragment != null))
        {
            if (isAllSetSharePage(pendingStep))
            {
                clearBackStack();
            }

            replaceFragment(currentFragment, pendingAddToBackStack, pendingStep.toString());
        }

        pendingStep = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    public void showStep(final ReferralPage page, final boolean addToBackStack)
    {
        // The fragment is built even when the commit is deferred, so currentFragment always holds
        // the newest requested page.
        createFragment(page);

        // Fragment transactions are deferred until the activity is resumed again
        if (!resumed)
        {
            this.pendingStep = page;
            this.pendingAddToBackStack = addToBackStack;
        }
        else
        {
            // Emptying the back stack first removes the earlier steps, so afterwards the stack
            // holds at most the share page's own entry.
            if (isAllSetSharePage(page))
            {
                clearBackStack();
            }
            replaceFragment(currentFragment, addToBackStack, page.toString());
        }
    }

    private boolean isAllSetSharePage(final ReferralPage page)
    {
        return page == ReferralPage.ALL_SET_SHARE_PAGE;
    }

    /**
     * Maps each page to a new fragment. Both share pages use ReferralShareFragment;
     * KEEP_SHARING_SHARE_PAGE differs only by the "key_keep_sharing" argument set to true. A page
     * not listed here leaves currentFragment at its previous value.
     */
    private void createFragment(final ReferralPage page)
    {
        switch (page)
        {
            case USER_INFO_INTRO:
                currentFragment = new FriendInviteNewUserFragment();
                break;
            case USER_INFO:
                currentFragment = new UserInfoFragment();
                break;
            case ALL_SET_SHARE_PAGE:
                currentFragment = new ReferralShareFragment();
                break;
            case KEEP_SHARING_SHARE_PAGE:
                currentFragment = new ReferralShareFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("key_keep_sharing", true);
                currentFragment.setArguments(bundle);
                break;
            case EARN_PAGE:
                currentFragment = new FriendInviteEarnFragment();
                break;
        }
    }

    /**
     * popBackStackImmediate pops synchronously, so the count drops on every pass. The asynchronous
     * popBackStack would leave the count unchanged inside this loop, and the loop would not end.
     */
    private void clearBackStack()
    {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Replaces whatever fills android.R.id.content. commit() is asynchronous, and when called from
     * showStep or onPostResume it only runs while the activity is resumed, because both defer the
     * commit otherwise.
     */
    public void replaceFragment(final Fragment fragment, final boolean addToBackStack, final String backStackName)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(android.R.id.content, fragment);

        if (addToBackStack)
        {
            fragmentTransaction.addToBackStack(backStackName);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        // Back first undoes the latest recorded step, and closes the activity only when nothing is
        // recorded.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            getSupportFragmentManager().popBackStack();
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 64206 are forwarded to the FacebookHandler
        // singleton. Other codes and unsuccessful results go only to the superclass.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 64206:
                    FacebookHandler.getInstance().onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
