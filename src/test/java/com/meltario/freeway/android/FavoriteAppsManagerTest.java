package com.meltario.freeway.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.FavoriteAppsManager.FavoriteActionResult;
import com.meltario.freeway.android.FavoriteAppsManager.FavoriteState;
import com.meltario.freeway.android.catalog.CatalogData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FavoriteAppsManagerTest extends ServerTestBase {

    @Test
    public void aFavouriteIsStoredAtTheServerAndComesBackInTheCatalogue() throws Exception {
        signedIn("1", "5550008");
        loadCatalogue();
        CatalogData.AppInfo tunes = catalog.findAppByName("com.example.tunes");
        FavoriteAppsManager favorites = Injector.get(FavoriteAppsManager.class);
        final List<FavoriteState> states = new ArrayList<>();
        favorites.stateChannel.addObserver(new Observables.ValueObserver<FavoriteActionResult>() {
            @Override
            public void onChange(Observables.Value<FavoriteActionResult> value, Object... arguments) {
                states.add(value.getValue().getState());
            }
        });

        favorites.favorite(tunes);
        AppTestSupport.await(() -> states.contains(FavoriteState.FAV_SUCCESS));

        catalog.resetCatalog();
        loadCatalogue();
        assertTrue(catalog.findAppByName("com.example.tunes").isSubscribed());
        for (CatalogData.Content c : catalog.getCampaignsByIndex(AppUtils.OfferCategory.MYFAV)) {
            assertEquals("com.example.tunes", c.getFirstContentApp().getPackageName());
        }
        assertTrue(!catalog.getCampaignsByIndex(AppUtils.OfferCategory.MYFAV).isEmpty());
    }
}
