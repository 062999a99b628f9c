/*
 * Feeds a grid with catalog apps, inflating one cell layout per new view and asking the image
 * cache to load each app's small icon into that cell. The holder keeps the looked-up child views
 * on the cell's tag, so recycled cells skip the lookups.
 */
package com.meltario.freeway.android.offers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.R;

import java.util.ArrayList;
import java.util.List;

public class AppIconGridAdapter extends BaseAdapter {
    private List<CatalogData.AppInfo> items     = new ArrayList<CatalogData.AppInfo>();
    private Activity         activity;

    public AppIconGridAdapter(List<CatalogData.AppInfo> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup arg2) {
        // This fresh holder is used only for a new cell; a recycled view replaces it with the
        // holder stored in its tag.
        AppIconViewHolder holder = new AppIconViewHolder();
        CatalogData.AppInfo appInfo = items.get(position);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(com.meltario.freeway.android.R.layout.button_app_icon_gridview_item_layout, null);
            holder.appName = (TextView) convertView.findViewById(R.id.inflated_app_name);
            holder.icon = (ImageView) convertView.findViewById(R.id.button_image_icon);
            holder.appName.setTypeface(Fonts.fontMedium);
            convertView.setTag(holder);
        } else {
            holder = (AppIconViewHolder) convertView.getTag();
        }
        if (appInfo != null) {
            // The "<type>" placeholder in the icon URL becomes "small", so a URL ending
            // "icon_<type>.png" is loaded as "icon_small.png".
            ImageCache.loadImage(appInfo.getIconUrl().replace("<type>", "small"), holder.icon);
        } else {
            // Clearing the drawable keeps a recycled cell from showing the previous app's icon.
            holder.icon.setImageDrawable(null);
        }
        return convertView;
    }

    private class AppIconViewHolder {

        ImageView icon;
        TextView  appName;

    }

}
