/*
 * Grid adapter that shows a label and an icon for each share target passed in, reusing row views
 * through a view holder kept in the view's tag.
 */
package com.meltario.freeway.android.offers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.ui.fragments.ReferralShareFragment.ShareTarget;
import com.meltario.freeway.android.R;

import java.util.ArrayList;

public class ShareOptionsAdapter extends BaseAdapter
{
	private ArrayList<ShareTarget> shareTargets = new ArrayList<ShareTarget>();
	private Activity activity;

	public ShareOptionsAdapter(ArrayList<ShareTarget> availableApps, Activity activity)
	{
		// The caller's list replaces the empty default by reference, so later changes to that list
		// appear once the adapter is notified.
		this.shareTargets = availableApps;
		this.activity = activity;
	}

	@Override
	public int getCount()
	{
		return shareTargets != null ? shareTargets.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return shareTargets.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so an id does not stay with its target when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A fresh holder is made on every call, but it is discarded when a recycled view brings
		// its own holder through the tag.
		ShareOptionViewHolder viewHolder = new ShareOptionViewHolder();
		ShareTarget shareTarget = shareTargets.get(position);
		
		if (convertView == null)
		{
			// Get the layout from xml
			convertView = activity.getLayoutInflater().inflate(R.layout.share_options_gridview_item_layout, null);
			viewHolder.appName = (TextView) convertView.findViewById(R.id.inflated_app_name);
			viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.inflated_app_icon);
			
			viewHolder.appName.setTypeface(Fonts.fontMedium);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ShareOptionViewHolder) convertView.getTag();
		}
		
		viewHolder.appName.setText(shareTarget.getLabel());
		
		// Clearing the icon when a target has none keeps a recycled view from showing the previous
		// target's icon.
		if(shareTarget.getIcon()!=null)
			viewHolder.appIcon.setImageDrawable(shareTarget.getIcon());
		else
			viewHolder.appIcon.setImageDrawable(null);
		

		return convertView;
	}

	public class ShareOptionViewHolder
	{
		ImageView appIcon;
		TextView appName;
	}
}
