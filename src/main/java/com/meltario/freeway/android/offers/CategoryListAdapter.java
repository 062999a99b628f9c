/*
 * Shows catalog categories as text rows and highlights one selected row: the selected position is
 * drawn orange with white text, and every other row white with black text. getView reads the
 * selected position only when a row is bound, so after setSelectedPosition the list must be
 * redrawn before the new highlight appears.
 */
package com.meltario.freeway.android.offers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.R;

import java.util.List;

public class CategoryListAdapter extends BaseAdapter {

    private int count = 0;
    private List<CatalogData.Category> categories;
    private Context context;
    private CatalogManager service = Injector.get(CatalogManager.class);

    /**
     * Starts at zero, so the first category is highlighted before any selection is made.
     */
    private int selectedPosition = 0;

    public CategoryListAdapter(Context context, List<CatalogData.Category> categories) {
        this.context = context;
        this.categories = categories;
        // The list must be non-null here because its size is read at construction, while getCount
        // returns 0 for a null list.
        this.count = this.categories.size();
    }

    @Override
    public int getCount() {
        return (categories == null) ? 0 : categories.size();
    }

    @Override
    public Object getItem(int index) {
        return categories.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        CategoryViewHolder holder = null;

        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.list_item_category, parent, false);
            holder = new CategoryViewHolder();
            holder.label = (TextView) view.findViewById(R.id.tv_category_name);

            view.setTag(holder);

        } else {
            holder = (CategoryViewHolder) view.getTag();
        }

        holder.label.setText(categories.get(position).getName());
        // Both colours are set in each branch because a recycled row still carries the colours of
        // the row it showed before.
        if (position == selectedPosition){
        	holder.label.setBackgroundColor(context.getResources().getColor(R.color.orange));        	
        	holder.label.setTextColor(context.getResources().getColor(R.color.white));
        }else{
        	holder.label.setBackgroundColor(context.getResources().getColor(R.color.white));
        	holder.label.setTextColor(context.getResources().getColor(R.color.black));
        }
        
        
        return view;
    }
    public void setSelectedPosition(int position){
    	selectedPosition = position;
    }
    public int getSelectedPosition(){
    	return selectedPosition;
    }
    private class CategoryViewHolder {

        TextView label;
    }
}
