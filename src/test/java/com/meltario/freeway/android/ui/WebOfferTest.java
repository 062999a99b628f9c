package com.meltario.freeway.android.ui;

import android.content.Intent;
import android.webkit.WebView;

import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.stubs.server.StubServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sponsored web offer opens in the offer browser, whose buttons go back and forward. */
public class WebOfferTest extends HomeTestBase {

    @Test
    public void webOfferOpensInTheBrowserWithBackAndForward() throws Exception {
        home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewOfferActivity.class);
        intent.putExtra("campaignId", 203);
        intent.putExtra("from", "EXPLORE");
        WebViewOfferActivity browser = (WebViewOfferActivity) home.open(intent);

        WebView page = browser.findViewById(R.id.webView);
        String guide = StubServer.baseUrl() + "/web/cityguide";
        assertEquals(guide, shadowOf(page).getLastLoadedUrl());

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
    }
}
