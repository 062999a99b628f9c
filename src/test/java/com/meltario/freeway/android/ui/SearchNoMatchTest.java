package com.meltario.freeway.android.ui;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.ui.fragments.OffersFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A search that finds nothing says so, and its "clear" link ends the search. */
public class SearchNoMatchTest extends HomeTestBase {

    @Test
    public void noMatchShowsTheClearLink() throws Exception {
        FreewayCategoryActivity screen = home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        screen.findViewById(R.id.btn_search).performClick();
        EditText search = screen.findViewById(R.id.et_search);
        search.setText("zzz");
        StartDriver.waitFor(() -> HomeDriver.offers(AppUtils.OfferCategory.CURRENT).isEmpty()
                && emptyText() != null && emptyText().getText().toString().contains(screen.getString(R.string.clear)), 20000);
        TextView message = emptyText();
        assertEquals(View.VISIBLE, message.getVisibility());

        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(message);
        assertEquals("", search.getText().toString());
        StartDriver.waitFor(() -> HomeDriver.offers(AppUtils.OfferCategory.CURRENT).size() == 5, 20000);
        assertTrue(HomeDriver.ids(AppUtils.OfferCategory.CURRENT).contains(201));
    }

    private TextView emptyText() {
        OffersFragment page = home.driver.fragment(OffersFragment.class);
        return page == null || page.getView() == null ? null : (TextView) ((ViewGroup) page.getView()).getChildAt(1);
    }
}
