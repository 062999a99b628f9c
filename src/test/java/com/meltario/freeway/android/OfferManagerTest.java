package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.OfferManager.ClaimStatus;
import com.meltario.freeway.android.OfferManager.OfferClaimEvent;
import com.meltario.freeway.android.catalog.CatalogData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class OfferManagerTest extends ServerTestBase {

    @Test
    public void claimingAnOfferReportsProgressThenSuccessAndMarksItPurchased() throws Exception {
        signedIn("1", "5550003");
        loadCatalogue();
        OfferManager offers = Injector.get(OfferManager.class);
        final List<ClaimStatus> statuses = new ArrayList<>();
        offers.addListener(new Observables.ValueObserver<OfferClaimEvent>() {
            @Override
            public void onChange(Observables.Value<OfferClaimEvent> value, Object... arguments) {
                statuses.add(value.getValue().getStatus());
            }
        });

        offers.claimOffer(OfferManager.OfferCategory.CURRENT, 201);
        AppTestSupport.await(() -> statuses.contains(ClaimStatus.CLAIM_SUCCESS));

        assertEquals(ClaimStatus.IN_PROGESS, statuses.get(0));
        assertTrue(catalog.findCampaignByIdAny(201).isPurchased());

        // The next catalogue runs the claimed week-long offer from its claim time, as the server does.
        loadCatalogue();
        CatalogData.Content claimed = catalog.findCampaignByIdAny(201);
        assertEquals(claimed.getClaimedTime() + 7 * 86400000L, claimed.getEndTime());
        assertTrue(catalog.getCampaignsByIndex(AppUtils.OfferCategory.ACTIVE).contains(claimed));
    }
}
