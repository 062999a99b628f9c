package com.meltario.freeway.android.ui;

import android.view.View;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.TopUpDenominationManager;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.TopUpManager;
import com.meltario.freewaysdk.android.OperatorType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A top-up: operator and amount picked, an amount above the balance refused, a payable one
 * submitted and its status polled until it is done.
 */
public class TopUpTest extends ScreenTest {

    @Test
    public void topUpIsSubmittedAndPolledToDoneAndAnAmountOverTheBalanceIsRefused() throws Exception {
        // What the catalogue hands the app: currency, limits and the balance the server reports.
        prefs().putString(PreferenceKey.OPERATOR_TYPE, OperatorType.NON_SPONSORED.name(), true);
        prefs().putString(PreferenceKey.CURRENCY, "$", true);
        prefs().putString(PreferenceKey.MAX_TOPUP, "50", true);
        prefs().putString(PreferenceKey.BALANCE, ScreensSupport.session().getString("balance"), true);
        Injector.get(TopUpDenominationManager.class).refreshIfNeeded(false);
        waitFor(() -> TopUpManager.getInstance().isLoaded());

        TopUpActivity screen = open(TopUpActivity.class);
        click(screen, R.id.change_operator);
        screen.operatorPopup.performItemClick(0);
        idle();
        assertEquals("Demo Mobile", screen.operatorNameText.getText().toString());
        assertEquals("3006", prefs().getString(PreferenceKey.OPERATOR_ID_FOR_DENOMINATION, true));

        // 2 is more than the balance of 1: refused with the minimum message, nothing sent.
        pickAmount(screen, 2.0);
        click(screen, R.id.submit_btn);
        assertEquals(View.VISIBLE, screen.errorText.getVisibility());
        assertEquals(0, prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true));

        pickAmount(screen, 1.0);
        assertEquals("Airtime 1", screen.amountText.getText().toString());
        click(screen, R.id.submit_btn);
        waitFor(() -> prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true) > 0);
        int topupId = prefs().getInt(PreferenceKey.PENDING_TOPUP_ID, true);
        assertEquals(View.GONE, screen.submitButton.getVisibility());

        CatalogManager catalog = Injector.get(CatalogManager.class);
        waitFor(() -> {
            CatalogData.Content topup = catalog.findCampaignByIdAny(topupId);
            return topup != null && topup.isCompleted();
        });
        waitFor(() -> screen.pendingLayout.getVisibility() == View.GONE);
        assertNotNull(catalog.findCampaignByIdAny(topupId).getCompletedOn());
        assertEquals(View.VISIBLE, screen.resultLayout.getVisibility());
    }

    private static void pickAmount(TopUpActivity screen, double value) {
        click(screen, R.id.amount_text);
        for (int i = 0; i < screen.filteredAmounts.size(); i++) {
            if (screen.filteredAmounts.get(i).getValue() == value) {
                screen.amountPopup.performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no amount " + value + " in " + screen.filteredAmounts);
    }
}
