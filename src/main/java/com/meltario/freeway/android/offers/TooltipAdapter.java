package com.meltario.freeway.android.offers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.R;

import java.util.List;

/**
 * Shows the icons of the apps in one Content; a click reports the row position together with that
 * Content to the listener.
 */
public class TooltipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
{
	TooltipClickListener listener;
	private List<AppInfo> apps;
	Content content;
	private Context context;


	// ViewHolder for each item.
	public class TooltipViewHolder extends RecyclerView.ViewHolder {
		public ImageView icon;
		public TooltipViewHolder(View v) 
		{
			super(v);
			icon = (ImageView) v.findViewById(R.id.image_button_icon);
		}
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public TooltipAdapter(Context context, Content content, TooltipClickListener listener) 
	{
		this.listener = listener;
		this.content = content;
		
		// content must not be null here; the adapter shows whatever list getContentApps returns,
		// and a null list gives zero rows.
		apps = content.getContentApps();
		
		this.context = context;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		return inflateViewHolder(parent, viewType);
	}
	
	public TooltipViewHolder inflateViewHolder(ViewGroup parent, int viewType) 
	{
		// create a new view
		View v = LayoutInflater.from(context).inflate(R.layout.tooltip_item, parent, false);

		TooltipViewHolder vh = new TooltipViewHolder(v);		

		return vh;
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
	{
		bindViewHolder((TooltipViewHolder)holder,position);
	}
	
	
	// Loads the app icon and attaches the click handler
	public void bindViewHolder(TooltipViewHolder holder, int position) 
	{
		// The "<type>" placeholder in the icon URL is replaced to request the small icon.
		ImageCache.loadImage(apps.get(position).getIconUrl().replace("<type>", "small"), holder.icon);

		// The position is stored under a keyed tag so that TooltipClickHandler can read it back;
		// the key must be a resource id, or Android throws.
		holder.icon.setTag(R.id.image_button_icon, position);

		// The handler needs only the adapter, because the position travels in the view tag.
		holder.icon.setOnClickListener(new TooltipClickHandler(this));		
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() 
	{
		return apps != null ? apps.size() : 0;
	}

	public interface TooltipClickListener
	{
		public void onTooltipClick(int position, Content content);
	}
}
