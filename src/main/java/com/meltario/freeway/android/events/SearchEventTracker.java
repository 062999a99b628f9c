package com.meltario.freeway.android.events;

import android.text.TextUtils;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.events.MetricsTracker.EventType;
import com.meltario.freeway.android.events.TrackingOptions.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that turns typing into search events: one SEARCH event per settled query, not one per
 * keystroke.
 */
public class SearchEventTracker 
{
	private static SearchEventTracker instance;
	
	private CatalogManager catalogManager;	
	private String lastSentQuery = "", previousQuery;
	private boolean shouldSendEvent=false;
	private Map<String, Object> queryParams;
	private List<Integer> clickedCampaignIds;
	
	private final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "SearchEventHandler");
	
	private SearchEventTracker()
	{
		this.queryParams = new HashMap<String, Object>();
		this.clickedCampaignIds = new ArrayList<Integer>();
		this.catalogManager = Injector.get(CatalogManager.class);	
	}	
	
	public static SearchEventTracker getInstance()
	{
		if(instance==null)
		{
			instance = new SearchEventTracker();
		}
		
		return instance;
	}
	
	/**
	 * Goes through the empty-query branch, which sends the pending query unless it was the last
	 * one sent.
	 */
	public void clearSearch()
	{
		onSearchQueryChanged("", 0);
	}
	
	/**
	 * A click is recorded by replaying the current query with the campaign id; it is ignored when
	 * no query is pending.
	 */
	public void onCampaignClicked(int campaignId)
	{
		if(!TextUtils.isEmpty(previousQuery))
		{
			onSearchQueryChanged(previousQuery, campaignId);
		}
	}
	
	public void onSearchQueryChanged(String searchQuery, int campaignId)
	{
		boolean isEventReadyForUpload = false;
		
		// Queries of one or two characters are ignored entirely; "ab" is neither stored nor sent.
		if(!TextUtils.isEmpty(searchQuery) && searchQuery.length()>2)
		{
			if(campaignId > 0)
			{
				FileLogger.logInfo(TAG, "Adding Clicked Campaign Id :: " + campaignId);
				clickedCampaignIds.add(campaignId);
				FileLogger.logInfo(TAG, "Total Clicked Campaign Ids :: " + clickedCampaignIds.toString());
			}
			
			// First Search
			if(TextUtils.isEmpty(previousQuery))
			{
				previousQuery = searchQuery;
				
				FileLogger.logInfo(TAG, "PreviousSearchQuery :: " + previousQuery);
				
				// Flash it 
				queryParams.put(MetricsTracker.EventParam.text.toString(), searchQuery);							
			}
			
			// Query has grown or kept its length
			else if(previousQuery.length()<=searchQuery.length())
			{
				FileLogger.logInfo(TAG, "Inside Case PreviousSearchQuery.length() <= searchQuery.length() :: " + previousQuery + " , " + searchQuery +"    mShouldSendEvent :: " + shouldSendEvent);
				
				// The pending query is sent when a deletion came before this change, or when the
				// new query does not extend the old one, e.g. "shoes" then "boots".
				if(shouldSendEvent || !searchQuery.contains(previousQuery))
				{							
					shouldSendEvent = false;
					isEventReadyForUpload = true;
				}						
				// Query was extended after a campaign was clicked
				else if(previousQuery.length()!=searchQuery.length() && clickedCampaignIds.size()>0 && !TextUtils.isEmpty((String) queryParams.get(MetricsTracker.EventParam.campaignIds.toString())))
				{	
					shouldSendEvent = false;
					isEventReadyForUpload = true;
				}
				else
				{
					// Otherwise the query only grew: the pending text is overwritten and nothing
					// is sent.
					previousQuery = searchQuery;
					
					// Flash it 
					queryParams.put(MetricsTracker.EventParam.text.toString(), searchQuery);
				}				
			}		
			// User has removed some character from earlier query
			else if(previousQuery.length() > searchQuery.length())
			{
				// On deletion, e.g. "shoes" then "shoe", queryParams keeps "shoes", so the next
				// change sends the longer text.
				FileLogger.logInfo(TAG, "Inside Case PreviousSearchQuery.length() > searchQuery.length() :: " + previousQuery + " , " + searchQuery);
				
				// Update the previous string to the latest
				previousQuery = searchQuery;
				
				// Send the event on the next change of the query
				shouldSendEvent = true;					
			}				
			
			if(isEventReadyForUpload)
			{
				// Load the last  query to lastSentQuery
				lastSentQuery = (String) queryParams.get(MetricsTracker.EventParam.text.toString());
				
				FileLogger.logInfo(TAG, "calling upload event for  :: " + lastSentQuery + " , Current search query : " + searchQuery);
			
				// Upload last Saved Data to servers and then insert
				sendSearchEvent(queryParams);											

				//Now clear the hashmap and insert current query parameters
				queryParams.clear();
				
				// The new query starts a fresh map holding only its text, so campaign ids attached
				// to the old query do not carry over.
				queryParams.put(MetricsTracker.EventParam.text.toString(), searchQuery);
				previousQuery = searchQuery;
			}
		}
		// User has removed complete query, need to transfer data
		else if(TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(previousQuery))
		{
			shouldSendEvent = false;
			// The comparison ignores case, so "Shoes" after "shoes" was sent counts as already
			// sent.
			if(!previousQuery.equalsIgnoreCase(lastSentQuery))
			{
				// Send event immediately if query has changed
				sendSearchEvent(queryParams);		
				queryParams.clear();
				previousQuery = searchQuery;
			}
			// If user has deleted same query for which we have already sent event, no need to send event again
			else
			{
				// Bypass it
				queryParams.clear();
				previousQuery = searchQuery;
			}
		}
	}
	
	
	/**
	 * Ids are attached only when the query matches the pending text exactly; an empty id string
	 * removes the key.
	 */
	public void attachCampaignIds(String query)
	{
		if(queryParams!=null && !TextUtils.isEmpty(query) && query.equals(queryParams.get(MetricsTracker.EventParam.text.toString())))  
		{			
			String campaignIds = joinIds(catalogManager.getCampaignIds());	
			
			FileLogger.logInfo(TAG, "Comma Seprated searched CampaignIds for searchquery = " + query + " :: " + campaignIds.toString());
			
			if(!TextUtils.isEmpty(campaignIds))
			{
				queryParams.put(MetricsTracker.EventParam.campaignIds.toString(), campaignIds);
			}
			else
			{
				queryParams.remove(MetricsTracker.EventParam.campaignIds.toString());
			}
		}
	}	
	
	public void sendSearchEvent(Map<String, Object> params)
	{
		MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);

		// Clicked ids are added only to an event that also carries campaignIds; otherwise the
		// clicks stay queued for a later event.
		if(clickedCampaignIds!=null && clickedCampaignIds.size()>0 && !TextUtils.isEmpty((String) params.get(MetricsTracker.EventParam.campaignIds.toString())))  
		{			
			params.put(MetricsTracker.EventParam.campaignClicked.toString(), joinIds(clickedCampaignIds));
			
			// Now clear the campaignClicked List as we have added campaigns clicked by user to search Params	
			clickedCampaignIds.clear();			
		}

		FileLogger.logInfo(TAG, "Sending Search Event with Parameters :: " + params.toString());
		
		metricsTracker.trackEventInternal(EventType.SEARCH, params, Provider.All);
	}	
	
	/**
	 * Joins ids with commas, e.g. [3, 17] gives "3,17" and [5] gives "5"; null or empty gives "".
	 */
	public String joinIds(List<Integer> idsList)
	{
		StringBuilder sb=new StringBuilder();

		if(idsList!=null && idsList.size()>0)
		{
			for(Integer id : idsList)
			{
				sb.append(id);

				sb.append(",");
			}
		}

		if(sb.length() > 1)
		{
			sb = sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		}
		else
		{
			return "";
		}		
	}
	
}
