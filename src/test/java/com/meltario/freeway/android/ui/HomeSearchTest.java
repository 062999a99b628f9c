package com.meltario.freeway.android.ui;

import android.view.View;
import android.widget.EditText;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Search on the home: the typed text narrows the offer lists, and closing the search clears it. */
public class HomeSearchTest extends HomeTestBase {

    @Test
    public void searchNarrowsTheListsAndBackClearsIt() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        EditText search = screen.findViewById(R.id.et_search);

        screen.findViewById(R.id.btn_search).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("Chatter");
        StartDriver.waitFor(() -> HomeDriver.ids(AppUtils.OfferCategory.CURRENT).equals(Collections.singletonList(201)), 20000);
        // Of the featured two, only the Chatter offer stays.
        assertEquals(Collections.singletonList(201), HomeDriver.ids(AppUtils.OfferCategory.FEATURED));

        screen.onBackPressed();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("", search.getText().toString());
        StartDriver.waitFor(() -> HomeDriver.ids(AppUtils.OfferCategory.CURRENT).size() == 5, 20000);
    }
}
