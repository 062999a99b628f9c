package com.meltario.freeway.android.ui;

import android.view.View;

import com.d.core.util.Injector;
import com.meltario.freeway.android.Brand;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.ui.fragments.OfferCategoryListFragment;
import com.meltario.freewaysdk.android.OperatorType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A top-up from the home's counter: the screen loads the operators, an amount above the balance
 * is refused, a payable one of a type-2 operator is submitted and its status polled until done.
 */
public class TopUpTest extends HomeTestBase {

    @Test
    public void topUpIsSubmittedAndPolledToDoneAndAnAmountOverTheBalanceIsRefused() throws Exception {
        FreewayCategoryActivity home = this.home.homeWithCatalogue(Brand.BrandType.MELTARIO);
        // The eligibility SDK reports the SIM's operator as not sponsored: the home shows the counter.
        Injector.get(FreewaySdkManager.class).onOperatorDetected(3010, true, OperatorType.NON_SPONSORED);
        this.home.driver.fragment(OfferCategoryListFragment.class).onRefresh();
        home.findViewById(R.id.counter_container).performClick();
        TopUpActivity screen = (TopUpActivity) this.home.driver.follow(10000);

        StartDriver.waitFor(() -> screen.operators.size() == 2, 30000);
        click(screen, R.id.change_operator);
        screen.operatorPopup.performItemClick(1);
        StartDriver.settle(java.time.Duration.ofMillis(100));
        assertEquals("Other Mobile", screen.operatorNameText.getText().toString());
        assertEquals("3010", HomeDriver.prefs().getString(PreferenceKey.OPERATOR_ID_FOR_DENOMINATION, true));

        // 2 is more than the balance of 1: refused with the minimum message, nothing sent.
        pickAmount(screen, 2.0);
        click(screen, R.id.submit_btn);
        assertEquals(View.VISIBLE, screen.errorText.getVisibility());
        assertEquals(0, HomeDriver.prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true));

        pickAmount(screen, 1.0);
        assertEquals("$1", screen.amountText.getText().toString());
        click(screen, R.id.submit_btn);
        StartDriver.waitFor(() -> HomeDriver.prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true) > 0, 30000);
        int topupId = HomeDriver.prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true);
        assertEquals(View.GONE, screen.submitButton.getVisibility());

        CatalogManager catalog = Injector.get(CatalogManager.class);
        StartDriver.waitFor(() -> {
            CatalogData.Content topup = catalog.findCampaignByIdAny(topupId);
            return topup != null && topup.isCompleted();
        }, 30000);
        StartDriver.waitFor(() -> screen.pendingLayout.getVisibility() == View.GONE, 30000);
        assertNotNull(catalog.findCampaignByIdAny(topupId).getCompletedOn());
        assertEquals(View.VISIBLE, screen.resultLayout.getVisibility());
    }

    private static void click(TopUpActivity screen, int id) {
        screen.findViewById(id).performClick();
        StartDriver.settle(java.time.Duration.ofMillis(100));
    }

    private static void pickAmount(TopUpActivity screen, double value) {
        click(screen, R.id.amount_text);
        for (int i = 0; i < screen.filteredAmounts.size(); i++) {
            if (screen.filteredAmounts.get(i).getValue() == value) {
                screen.amountPopup.performItemClick(i);
                StartDriver.settle(java.time.Duration.ofMillis(100));
                return;
            }
        }
        throw new AssertionError("no amount " + value + " in " + screen.filteredAmounts);
    }
}
