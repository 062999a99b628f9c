/*
 * Base for list adapters that receive refresh, item-event, load, filter and move notifications.
 * Each hook here is an empty default, so a subclass overrides only the ones it needs. The class is
 * abstract and leaves the methods of its tooltip, string and dismiss callback interfaces to
 * subclasses.
 */
package com.meltario.freeway.android.offers;

import android.support.v7.widget.RecyclerView;

import com.meltario.freeway.android.TriposoResponseParser.TriposoPoi;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.util.SeekListener;
import com.meltario.freeway.android.util.StringCallback;
import com.meltario.freeway.customviews.Tooltip.DismissCallback;

import java.util.List;
import java.util.Set;

public abstract class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TooltipAdapter.TooltipClickListener, StringCallback, DismissCallback
{
	public void onRefresh()
	{
	}
	
	public void onItemEvent(SeekListener listener)
	{
	}
	
	public void onItemEventEnd(SeekListener listener)
	{
	}
	
	public void onItemsLoaded(List<Content> content)
	{
	}
	
	public void onItemsFiltered(List<Content> content, List<TriposoPoi> pois, Set<Integer> removedIndexs)
	{
	}
	
	public void onItemsMoved(int startIndex, int endIndex, int[] startIndexes)
	{
	}
	
	/**
	 * Enabled unless a subclass returns otherwise.
	 */
	public boolean isEnabled()
	{
		return true;
	}
	
}
