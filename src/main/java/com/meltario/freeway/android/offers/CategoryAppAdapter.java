/*
 * Feeds a RecyclerView with one grid cell per app of a category, each showing the app's small icon
 * and its name. onCreateViewHolder inflates the grid item layout from the activity context and
 * wraps it in an AppViewHolder. onBindViewHolder then fills that holder from the item at the same
 * index. The constructor keeps the given list by reference rather than copying it.
 */
package com.meltario.freeway.android.offers;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the app names list of a category
 */
public class CategoryAppAdapter extends RecyclerView.Adapter {
    /**
     * Replaced by the constructor argument, which may be null; getItemCount treats null as an
     * empty list, so no bind call reaches it.
     */
    private List<CatalogData.AppInfo> items = new ArrayList<CatalogData.AppInfo>();
    private Activity activity;
    /**
     * Same object as activity, kept as the Context that LayoutInflater.from uses.
     */
    Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        bindAppViewHolder(appViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    /**
     * Class constructor
     *
     * @param items    List<AppInfo> app items to be shown in the list
     * @param activity calling activity, also used as the inflation context
     */
    public CategoryAppAdapter(List<CatalogData.AppInfo> items, Activity activity) {
        this.items = items;
        this.activity = activity;
        this.context = activity;
    }

    /**
     * viewType is not read, so every row gets the same layout; inflating with attachToRoot false
     * lets RecyclerView attach the view itself while layout params still come from parent.
     */
    public CategoryAppAdapter.AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        int resource = R.layout.category_app_name_list_gridview_item_layout;
        View view = layoutInflater.inflate(resource, parent, false);
        return new CategoryAppAdapter.AppViewHolder(view);
    }

    public void bindAppViewHolder(AppViewHolder appViewHolder, int position) {
        // Icon URLs carry a <type> placeholder that is replaced with small, so a template like
        // .../<type>/icon.png loads .../small/icon.png into the holder's icon.
        ImageCache.loadImage(items.get(position).getIconUrl().replace("<type>", "small"), appViewHolder.icon);
        appViewHolder.name.setText(items.get(position).getName());
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return (items != null) ? items.size() : 0;
    }

    /**
     * Handles view mapping, one view holder per item.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        /**
         * Looks up both child views once per holder so binding does not repeat findViewById, and
         * sets the medium font on the name once.
         */
        public AppViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.app_icon);
            this.name = (TextView) itemView.findViewById(R.id.app_name);
            name.setTypeface(Fonts.fontMedium);
        }
    }
}
