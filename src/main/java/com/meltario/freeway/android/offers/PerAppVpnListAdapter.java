/*
 * Lists apps, each with a switch that marks it allowed or not for the per-app VPN; the allowed
 * state itself lives in the PerAppVpnManager singleton. getInstance creates one shared adapter,
 * and its constructor seeds selectedPackages from the manager's stored package keys. updateApps
 * rebuilds the list when the set of app ids changes: it allows apps the manager has no entry for
 * and removes packages that dropped out. Each bound row gets a PerAppSwitchListener, which writes
 * toggles back through setPackageEnabled and refreshVpnForApp.
 */
package com.meltario.freeway.android.offers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.CatalogManager.CampaignIndex;
import com.meltario.freeway.android.ImageCache;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;
import com.meltario.freeway.android.ui.PerAppVpnManager;
import com.meltario.freeway.android.R;
import com.meltario.smb.backgroundtask.FreewayManageTimerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PerAppVpnListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Created on the first getInstance call, without locking.
	 */
	public static PerAppVpnListAdapter instance;

	final static String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "PerAppVpnListAdapter");	

	/**
	 * The last map passed to updateApps; it is compared only by key set.
	 */
	private Map<Integer, AppInfo> appInfoById;

	private List<AppInfo> apps = new ArrayList<AppInfo>();

	/**
	 * Packages this adapter has allowed or loaded from the manager; updateApps uses them to find
	 * packages to remove.
	 */
	private Set<String> selectedPackages = new HashSet<String>();

	private PerAppVpnManager vpnSettings = PerAppVpnManager.getInstance();		

	// ViewHolder to hold view references and eliminate the need to use findViewById() on every onBind call
	public class PerAppViewHolder extends RecyclerView.ViewHolder
	{
		public TextView appNameTv;		
		public ImageView appIconIv;
		public Switch perAppSwitch;
		public LinearLayout itemParent;

		public PerAppViewHolder(View itemView)
		{
			super(itemView);

			itemParent = (LinearLayout) itemView.findViewById(R.id.per_app_item_parent);
			appNameTv = (TextView)itemView.findViewById(R.id.app_name_tv);
			appIconIv = (ImageView)itemView.findViewById(R.id.app_icon_iv);
			perAppSwitch = (Switch)itemView.findViewById(R.id.per_app_switch);
		}
	}

	private PerAppVpnListAdapter() 
	{
		loadSelectedPackages();
	}

	public static PerAppVpnListAdapter getInstance()
	{
		if(instance==null)
		{
			instance = new PerAppVpnListAdapter();
		}

		return instance;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.per_app_vpn_list_item, parent, false);

		return new PerAppViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
	{
		PerAppViewHolder perAppHolder=(PerAppViewHolder)holder;

		AppInfo info = apps.get(position);

		if(info!=null)
		{
			ImageCache.loadImage(info.getIconUrl().replace("<type>", "small"), perAppHolder.appIconIv);

			perAppHolder.appNameTv.setText(info.getName());

			// The old listener must be detached before setChecked, because a recycled holder still
			// carries the previous row's listener and would act on that row's app.
			perAppHolder.perAppSwitch.setOnCheckedChangeListener(null);

			perAppHolder.perAppSwitch.setChecked(isPackageSelected(info.getPackageName()));

			// Tag "1" arms the listener; PerAppSwitchListener sets it to "0" while it reverts a
			// blocked toggle.
			perAppHolder.perAppSwitch.setTag("1");

			perAppHolder.perAppSwitch.setOnCheckedChangeListener(new PerAppSwitchListener(this, info, perAppHolder));
		}

	}

	@Override
	public int getItemCount() 
	{
		return apps != null ? apps.size() : 0;
	}		

	/**
	 * Rebuilds only when either map is null or the key sets differ. Old ids {1,2} and new ids
	 * {2,1} are skipped even if the AppInfo values changed, while new ids {1,2,3} trigger a
	 * rebuild.
	 */
	public void updateApps(Map<Integer, AppInfo> mAppInfoById) 
	{
		// update only if App changes
		if(appInfoById==null 
				|| mAppInfoById==null 
				|| !appInfoById.keySet().containsAll(mAppInfoById.keySet()) 
				|| !mAppInfoById.keySet().containsAll(appInfoById.keySet())) 
		{
			this.appInfoById = mAppInfoById;

			if(this.appInfoById == null)
			{
				this.appInfoById = new HashMap<Integer, AppInfo>();
			}

			// Copy of the packages selected before this update. Each app the manager already knows
			// is struck off, and what remains is deselected after the loop.
			Set<String> lastEnabledPackages = new HashSet<String>();
			lastEnabledPackages.addAll(selectedPackages);

			List<AppInfo> tmpList = new ArrayList<AppInfo>();

			for(Integer id:appInfoById.keySet())
			{
				tmpList.add(appInfoById.get(id));

				// An app the manager has no entry for is allowed by default.
				if(!vpnSettings.hasApp(appInfoById.get(id).getPackageName()))
				{
					selectPackage(appInfoById.get(id).getPackageName());
				}
				else
				{
					lastEnabledPackages.remove(appInfoById.get(id).getPackageName());
				}
			}

			if(lastEnabledPackages.size()>0)
			{
				for(String pkg: lastEnabledPackages)
				{
					deselectPackage(pkg);
				}				
			}			

			// Row order follows the key iteration order of the map passed in.
			apps.clear();

			apps.addAll(tmpList);

			notifyDataSetChanged();
		}
	}
	
	private void deselectPackage(String pkg)
	{
		selectedPackages.remove(pkg);
		vpnSettings.removeApp(pkg);		
	}

	private void selectPackage(String pkg)
	{
		selectedPackages.add(pkg);
		vpnSettings.setAppAllowed(pkg, true);		
	}

	private boolean isPackageSelected(String pkg)
	{
		return vpnSettings.isAllowedForVpn(pkg);
	}

	/**
	 * Changes only the manager's allowed flag; selectedPackages is left as it is, so updateApps
	 * still treats the package as known.
	 */
	final void setPackageEnabled(String packageName, boolean isChecked)
	{
		vpnSettings.setAppAllowed(packageName, isChecked);		
	}

	private void loadSelectedPackages()
	{
		Iterator<String> packagesIter = vpnSettings.getPerAppData().keys();

		while(packagesIter.hasNext())
		{
			selectedPackages.add(packagesIter.next());
		}
	}

	/**
	 * Builds the whole campaign index again from the catalog and hands its package and usage maps
	 * to the timer service's setAllowUids, with true as the third argument.
	 */
	void refreshVpnForApp(AppInfo app)
	{
		CatalogManager catalogManager = Injector.get(CatalogManager.class);

		CampaignIndex index = catalogManager.buildCampaignIndex();
		
		FreewayManageTimerService.getInstance().setAllowUids(index.packageByRef, index.usageByKey, true);		
	}
}
