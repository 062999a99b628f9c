/*
 * Reacts to a per-app VPN switch toggle. While the VPN is connecting, the toggle is undone;
 * otherwise the new state is stored through the adapter and the VPN allow list is refreshed.
 */
package com.meltario.freeway.android.offers;

import android.widget.CompoundButton;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.vpn.control.VpnFacade;
import com.meltario.vpn.control.VpnState;

class PerAppSwitchListener implements CompoundButton.OnCheckedChangeListener
{	
	final PerAppVpnListAdapter adapter;	
	final AppInfo appInfo;	
	final PerAppVpnListAdapter.PerAppViewHolder viewHolder;
	
	PerAppSwitchListener(PerAppVpnListAdapter adapter, AppInfo appInfo, PerAppVpnListAdapter.PerAppViewHolder viewHolder)
	{
		this.adapter = adapter;		
		this.appInfo = appInfo;
		this.viewHolder = viewHolder;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{		
		int switchTag = Integer.parseInt(buttonView.getTag().toString());
		
		// Binding sets the tag to "1". A toggle during CONNECTING sets the tag to "0" and calls
		// setChecked with the opposite value, which fires this method again. That second call sees
		// tag 0, only resets the tag to "1", and stores nothing.
		if(VpnFacade.getConnectionState()==VpnState.CONNECTING || switchTag!=1)
		{
			if(switchTag==1)
			{
				buttonView.setTag("0");
				buttonView.setChecked((isChecked)?false:true);
			}
			else
			{
				buttonView.setTag("1");
			}
		}
		else
		{
			adapter.setPackageEnabled(appInfo.getPackageName(), isChecked);
			
			viewHolder.perAppSwitch.setChecked(isChecked);
			
			String logTag = PerAppVpnListAdapter.TAG;
			
			FileLogger.logInfo(logTag, "Packagename :: " + appInfo.getPackageName() + " isChecked :: " + isChecked);
			
			adapter.refreshVpnForApp(appInfo);
		}
		
	}
}
