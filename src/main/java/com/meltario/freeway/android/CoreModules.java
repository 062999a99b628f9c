/*
 * Injector module that eagerly builds and binds the app's core services, one instance per key
 * class, mostly from the static application context. The services cover notifications, caching,
 * history, HTTP, catalog, offers, location, reward and top-up status, analytics, purchases,
 * subscriptions and sessions. BaseFreewayApplicationLib.onCreate binds this module and then reads
 * CatalogManager from it. stopTimers later looks up the reward, top-up, country and earned-bytes
 * services bound here. Lookups must use the exact key class given first in each binding.
 */
package com.meltario.freeway.android;

import com.d.core.app.ContextApplication;
import com.d.core.util.Injector;
import com.d.core.net.DefaultRequest;
import com.d.core.net.RequestBase;
import com.d.core.net.SocketHttpExecutor;
import com.meltario.freeway.android.billing.PurchaseHandler;
import com.meltario.freeway.android.events.MetricsTracker;

class CoreModules extends Injector.Module<Injector.Component> {

    final BaseFreewayApplicationLib application;

    CoreModules(BaseFreewayApplicationLib application) {
        this.application = application;
    }

    @Override
    protected void configure() {

        // Notification handler
        addBinding(MeltarioNotificationHandler.class, new MeltarioNotificationHandler(ContextApplication.getContext()), null);

        // Campaign preference cache
        addBinding(CampaignPreferenceCache.class, new CampaignPreferenceCache(ContextApplication.getContext()), null);

        // History
        addBinding(HistoryWarehouse.class, new HistoryWarehouse(ContextApplication.getContext()), null);

        // HTTP
        addBinding(RequestBase.class, new SocketHttpExecutor(), new DefaultRequest());
        addBinding(ImageLoaderHub.class, new ImageLoaderHub(), null);
        addBinding(CacheManager.class, new CacheManager(), null);

        // Freeway SDK Manager
        addBinding(FreewaySdkManager.class, new FreewaySdkManager(ContextApplication.getContext()), null);

        // Reward claim completion tracker
        addBinding(RewardCompletionTracker.class, new RewardCompletionTracker(), null);

        // BaseFreewayApplicationLib.onCreate fetches this binding right after bind.
        addBinding(CatalogManager.class, new CatalogManager(ContextApplication.getContext()), null);
        // Favorites
        addBinding(FavoriteAppsManager.class, new FavoriteAppsManager(), null);
        //Offers
        addBinding(OfferManager.class, new OfferManager(), null);
        // Scheduled Message Manager
        addBinding(ScheduledMessenger.class, new ScheduledMessenger(), null);

        // Location services
        addBinding(LocationService.class, new LocationService(ContextApplication.getContext()), null);
        addBinding(LocationTracker.class, new LocationTracker(ContextApplication.getContext()), null);

        // Notifications
        addBinding(RewardStatusManager.class, new RewardStatusManager(), null);
        addBinding(TopUpStatusManager.class, new TopUpStatusManager(), null);
        addBinding(MetaDataManager.class, new MetaDataManager(ContextApplication.getContext()), null);

        // Offers
        addBinding(PendingClaimTracker.class, new PendingClaimTracker(), null);

        // TopUp Denominations
        addBinding(TopUpDenominationManager.class, new TopUpDenominationManager(), null);

        // Analytics
        addBinding(MetricsTracker.class, new MetricsTracker(), null);

        // Country support checker
        addBinding(CountrySupportChecker.class, new CountrySupportChecker(), null);

        addBinding(BranchManager.class, new BranchManager(ContextApplication.getContext()), null);

        //EarnedBytes
        addBinding(EarnedBytesUploader.class, new EarnedBytesUploader(), null);

        addBinding(UrlShortener.class, new UrlShortener(), null);

        // In-App Purchases
        addBinding(PurchaseHandler.class, new PurchaseHandler(), null);

        // Subscription checker
        addBinding(SubscriptionChecker.class, new SubscriptionChecker(ContextApplication.getContext()), null);

        // Session tracker
        SessionTracker sessionTracker = new SessionTracker(ContextApplication.getContext());
        addBinding(SessionTracker.class, sessionTracker, null);

        // Consumable product manager
        addBinding(ConsumableProductManager.class, new ConsumableProductManager(ContextApplication.getContext()), null);
    }
}
