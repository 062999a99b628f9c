package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.PoliciesFragment;
import com.meltario.freeway.android.ui.fragments.PolicyWebViewFragment;
import com.meltario.freeway.android.ui.settings.WebViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the settings row "policies" to the policies list, and from there a policy page. */
public class PolicyPageTest extends ScreenTest {

    @Test
    public void policiesRowOpensTheListAndATermsPage() {
        FreewayCategoryActivity home = open(FreewayCategoryActivity.class);
        click(home, R.id.btn_policies);
        Intent listIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), target(listIntent));

        WebViewActivity list = open(WebViewActivity.class, listIntent);
        assertTrue(list.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PoliciesFragment);
        click(list, R.id.terms_of_service_textview);
        Intent pageIntent = shadowOf(list).getNextStartedActivity();

        WebViewActivity page = open(WebViewActivity.class, pageIntent);
        assertTrue(page.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PolicyWebViewFragment);
        String url = shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl();
        assertEquals("https://app.example/roamfree/en/terms", url);
        assertEquals(page.getString(R.string.terms_service), ((TextView) page.findViewById(R.id.title)).getText().toString());
    }
}
