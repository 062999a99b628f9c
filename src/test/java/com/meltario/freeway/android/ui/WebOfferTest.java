package com.meltario.freeway.android.ui;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web offer tapped on Explore is claimed and opens in the offer browser, whose buttons go back
 * and forward; tapped again, the claimed offer opens at once.
 */
public class WebOfferTest extends HomeTestBase {

    @Test
    public void webOfferOpensInTheBrowserWithBackAndForward() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.ROAMFREE);
        HomeDriver.pump(500);
        offerRow(screen).performClick();
        WebViewOfferActivity browser = (WebViewOfferActivity) home.driver.follow(20000);
        assertTrue(HomeDriver.ids(AppUtils.OfferCategory.ACTIVE).contains(203));

        WebView page = browser.findViewById(R.id.webView);
        String guide = StubServer.baseUrl() + "/web/cityguide";
        assertEquals(guide, shadowOf(page).getLastLoadedUrl());

        // The page's request for the location waits for the user, who may refuse it.
        List<Boolean> answers = new ArrayList<>();
        shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(guide,
                (origin, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), answers);

        // The page and a link within the offer's site are in the browser's history; back and
        // forward move through it.
        shadowOf(page).pushEntryToHistory(guide);
        shadowOf(page).pushEntryToHistory(guide + "/museums");
        browser.findViewById(R.id.back_btn).performClick();
        assertEquals(guide, page.getOriginalUrl());
        browser.findViewById(R.id.forward_btn).performClick();
        assertEquals(guide + "/museums", page.getOriginalUrl());
        // With no page behind it, back closes the browser.
        browser.findViewById(R.id.back_btn).performClick();
        browser.findViewById(R.id.back_btn).performClick();
        assertTrue(browser.isFinishing());

        // The claimed offer opens in the browser without a second claim.
        home.driver.bringBack(screen);
        offerRow(screen).performClick();
        assertEquals(WebViewOfferActivity.class.getName(), StartDriver.target(home.driver.nextStarted()));
    }

    /** The Explore row of the web offer. */
    private static View offerRow(FreewayCategoryActivity screen) {
        View row = find(screen.findViewById(R.id.offer_view_pager),
                v -> v.getId() == R.id.offers_container && v.getVisibility() == View.VISIBLE);
        assertNotNull(row);
        return row;
    }
}
