/*
 * Forwards a tooltip icon click to the adapter's listener, passing the position stored in the
 * icon's tag at bind time and the adapter's content; without a listener the click does nothing.
 */
package com.meltario.freeway.android.offers;

import android.view.View;

import com.meltario.freeway.android.R;

class TooltipClickHandler implements View.OnClickListener
{
	final TooltipAdapter adapter;
	
	TooltipClickHandler(TooltipAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(View imageButton) 
	{
		int position = Integer.parseInt(imageButton.getTag(R.id.image_button_icon).toString());

		if(adapter.listener!=null)
			adapter.listener.onTooltipClick(position, adapter.content);			

	}
}
