/*
 * Shows featured campaigns as widgets, each with a small icon and a title, and attaches a
 * WidgetItemClickListener to every icon. Offers come from CatalogManager's FEATURED index. They
 * are loaded once in the constructor and again on each refresh, and each load is followed by
 * notifyDataSetChanged. The stored server time is read from PreferenceStore at the same two
 * points.
 */
package com.meltario.freeway.android.offers;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.d.a.a.LogTags;
import com.d.a.a.LogTags.LogModule;
import com.meltario.freeway.android.AppUtils.OfferCategory;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.FreewaySdkManager;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.R;

import java.util.List;

/**
 * Adapter for the featured offer widgets.
 */
public class FeaturedWidgetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Log tag built from the common UI module and the adapter's name.
     */
    private static final String logTag = LogTags.formatMessage(LogModule.COMMON_UI, "WidgetAdapter");

    // instance fields
    Activity activity;
    private Resources resources;
    private LayoutInflater inflater;
    private PreferenceStore settings;
    /**
     * Resolved through Injector as the adapter is constructed, before the constructor body runs.
     */
    private CatalogManager offerManager = Injector.get(CatalogManager.class);
    private long serverTime = 0;
    private FreewaySdkManager sdkManager = Injector.get(FreewaySdkManager.class);
    /**
     * Null until the first load; getItemCount reports zero while it is null.
     */
    private List<Content> offers;

    /** filter values passed along when loading offers */
    private String filterValue, filterKey;


    public FeaturedWidgetAdapter(Activity parent) {

        resources = parent.getResources();
        activity = parent;
        inflater = activity.getLayoutInflater();
        settings = Injector.get(PreferenceStore.class);
        serverTime = settings.getLong(PreferenceKey.CURRENT_SERVER_TIME, true);

        // Loads during construction so the first layout pass already has the featured list.
        loadOffers(filterValue, filterKey);
    }

    private void loadOffers(String filterValue, String filterKey) {
        // Replaces the list reference rather than editing it, then notifies so every visible row
        // rebinds.
        offers = offerManager.getCampaignsByIndex(OfferCategory.FEATURED);
        notifyDataSetChanged();
    }

    // public interfaces

    /** Reload the server time and the featured offers */
    public void refresh() {
        serverTime = settings.getLong(PreferenceKey.CURRENT_SERVER_TIME, true);
        loadOffers(filterValue, filterKey);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context with attachToRoot false so that RecyclerView adds the
        // view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inflate_widget, parent, false);
        WidgetViewHolder holder = new WidgetViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Content offer = offers.get(position);
        // A null entry leaves the recycled holder as it was, including its previous title, icon
        // and click listener.
        if (offer != null) {
            WidgetViewHolder HH = (WidgetViewHolder) holder;
            // Title choice: in-app offers show the product name; otherwise web offers show their
            // title; any other offer shows its first content app's name.
            String text = (offer.isInAppOffer()) ? offer.getProductName() : offer.isWebOffer() ? offer.getTitle() : offer.getFirstContentApp().getName();
            HH.title.setText(text);
            // Only the first content icon URL is shown, with the <type> placeholder replaced by
            // small.
            ImageCache.loadImage(((String) offer.getContentIconUrls().get(0)).replace("<type>", "small"), HH.icon);
//          supply click handler
            HH.icon.setOnClickListener(new WidgetItemClickListener(this, offer));
        }
    }

    @Override
    public int getItemCount() {
        // Zero rows while the list is still null.
        return (offers == null) ? 0 : offers.size();
    }

    /**
     * Holds the icon and title views, looked up once per holder, and applies the condensed font to
     * the title.
     */
    static class WidgetViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        public WidgetViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.widget_image);
            this.title = (TextView) itemView.findViewById(R.id.widget_title);
            title.setTypeface(Fonts.fontCondensed);

        }
    }

}
