/*
 * Drains one of the owner's per-policy event queues and uploads what it held. The queue that run
 * drains is chosen by sendPolicy; run locks it, copies each provider's array out as a JSON string,
 * and clears the queue while still holding the lock, so events queued after that wait for a later
 * run. Outside the lock, CleverTap events are dispatched one object at a time. Freeway events go
 * up as a single batch, cut to the owner's size limit, and the overflow is put back on the same
 * queue. Each queue is a JSON object keyed by provider name.
 */
package com.meltario.freeway.android.events;

import org.json.JSONArray;
import org.json.JSONException;

import com.d.a.a.FileLogger;
import com.meltario.freeway.android.events.TrackingOptions.Provider;

class EventUploadTask implements Runnable
{
	/**
	 * Selects which of the owner's four queues run drains; a policy that matches none of the
	 * switch cases leaves both flags false, so nothing is sent.
	 */
	final TrackingOptions.SendPolicy sendPolicy;
	final EventBatcher owner;

	EventUploadTask(EventBatcher owner, TrackingOptions.SendPolicy sendPolicy)
	{
		this.owner=owner;			
		this.sendPolicy = sendPolicy;			
	}	

	@Override
	public void run() 
	{
		// Snapshots taken under the queue lock; the two flags tell the dispatch step after the
		// switch which snapshots to send.
		String clevertapEventData = null;
		String freewayEventData = null;	
		boolean canUploadClevertapData = false, canUploadFreewayData = false;
		
		try
		{
			switch(sendPolicy)
			{
			case ImmediateEvents:	
				// Only the Freeway entry is read from the immediate queue; no CleverTap data is
				// taken from it.
				synchronized(owner.immediateEvents)
				{
					// Dispatch event if dispatchInfo exists						
					if(owner.immediateEvents.length()>0 && owner.immediateEvents.isNull(Provider.Freeway.toString())==false)
					{	
						freewayEventData = owner.immediateEvents.optJSONArray(Provider.Freeway.toString()).toString();
						canUploadFreewayData = true;
						
						// need to clear queue
						owner.clearEvents(sendPolicy);
					}				
				}
				break;
			case TimerBasedEvents:
				synchronized(owner.timerEvents)
				{
					// Dispatch event if dispatchInfo exists
					if(owner.timerEvents.length()>0)
					{
						// isNull is true for a missing key as well as a JSON null, so a provider
						// with no entry is skipped.
						if(owner.timerEvents.isNull(Provider.CleverTap.toString())==false)
						{
							clevertapEventData = owner.timerEvents.optJSONArray(Provider.CleverTap.toString()).toString();
							canUploadClevertapData = true;
						}
						
						
						if(owner.timerEvents.isNull(Provider.Freeway.toString())==false)
						{							
							freewayEventData=owner.timerEvents.optJSONArray(Provider.Freeway.toString()).toString();
							canUploadFreewayData = true;
						}
						
						// The queue is cleared only when at least one provider had data, so a
						// non-empty queue holding neither provider key is left as it is.
						if(canUploadClevertapData || canUploadFreewayData)
						{
							// Need to clear queue
							owner.clearEvents(sendPolicy);
						}
					}				
				}
				break;
			case WifiBasedEvents:
				synchronized(owner.wifiEvents)
				{
					if(owner.wifiEvents.length()>0)
					{
						if(owner.wifiEvents.isNull(Provider.CleverTap.toString())==false)
						{
							clevertapEventData = owner.wifiEvents.optJSONArray(Provider.CleverTap.toString()).toString();
							canUploadClevertapData = true;
						}												
						
						if(owner.wifiEvents.isNull(Provider.Freeway.toString())==false)
						{
							freewayEventData=owner.wifiEvents.optJSONArray(Provider.Freeway.toString()).toString();
							canUploadFreewayData = true;
						}
						
						if(canUploadClevertapData || canUploadFreewayData)
						{
							// Need to clear queue
							owner.clearEvents(sendPolicy);
						}
					}				
				}
				break;
			case AccumulateBasedEvents:
				synchronized(owner.accumulateEvents)
				{
					if(owner.accumulateEvents.length()>0)
					{		
						JSONArray events = null;
						boolean hasClevertapEvents = false, hasFreewayEvents = false;
						if(owner.accumulateEvents.isNull(Provider.CleverTap.toString())==false)
						{
							hasClevertapEvents = true;
							events = owner.accumulateEvents.optJSONArray(Provider.CleverTap.toString());								
							
							FileLogger.logInfo(EventBatcher.logTag, "Before Accumulated Clevertap Data = " + events.toString());
							
							// If merging returns null, this provider uploads nothing, but the
							// queue is still cleared below because hasClevertapEvents records
							// presence, not the merge result.
							events = owner.mergeDuplicateEvents(events);

							if(events!=null)
							{
								clevertapEventData = events.toString();
								canUploadClevertapData = true;
								
								FileLogger.logInfo(EventBatcher.logTag, "After Accumulated CleverTap Data = " + clevertapEventData);
							}
						}							
						
						if(owner.accumulateEvents.isNull(Provider.Freeway.toString())==false)
						{
							hasFreewayEvents = true;
							events = owner.accumulateEvents.optJSONArray(Provider.Freeway.toString());								
							
							FileLogger.logInfo(EventBatcher.logTag, "Before Accumulated Freeway Data = " + events.toString());
							
							events = owner.mergeDuplicateEvents(events);

							if(events!=null)
							{
								freewayEventData = events.toString();
								canUploadFreewayData = true;
								
								FileLogger.logInfo(EventBatcher.logTag, "After Accumulated Freeway Data = " + freewayEventData);
							}	
						}
						
						// Unlike the other policies, clearing depends on which keys were present,
						// not on whether anything is left to upload.
						if(hasClevertapEvents || hasFreewayEvents)
						{
							// Need to clear queue
							owner.clearEvents(sendPolicy);
						}
					}				
				}
				break;
			}
			
							
				// Dispatch CleverTap JSON
				if(canUploadClevertapData)
				{
					// The snapshot string is parsed again, and each element is passed to its own
					// dispatchEvent call; optJSONObject yields null for an element that is not an
					// object.
					JSONArray splitClevertapPayloads = new JSONArray(clevertapEventData);					
					int size = splitClevertapPayloads.length();
					
					for(int i=0;i<size;i++)
					{
						owner.dispatchEvent(splitClevertapPayloads.optJSONObject(i));
					}					
				}
				
				// Dispatch Freeway JSON
				if(canUploadFreewayData)
				{
					// Chunk data if necessary
					JSONArray splitFreewayPayloads = new JSONArray(freewayEventData);
					
					// The size check runs on the whole serialized Freeway batch, and the array is
					// split only when the batch is over the owner's limit.
					boolean isEventSizeWithinAllowedRange = owner.isStringWithinLimit(freewayEventData);
					
					FileLogger.logInfo(EventBatcher.logTag, "isJsonSizeWithinAllowedRange = " + isEventSizeWithinAllowedRange);
					
					if(!isEventSizeWithinAllowedRange)
					{						
						try 
						{
							// need to chunk event data
							JSONArray[] splitData = owner.splitByPayloadSize(splitFreewayPayloads);
							
							// Index 0 holds the events to send now and index 1 holds the
							// leftovers, which are queued again under the same policy and provider
							// so that a later run sends them.
							splitFreewayPayloads = splitData[0];
							JSONArray remainingItems = splitData[1];
							
							freewayEventData = splitFreewayPayloads.toString();
							
							// Append remaining events
							if(remainingItems!=null && remainingItems.length()>0)
							{
								// Save remainingEventData into memory queue							
								owner.appendEvents(sendPolicy, remainingItems, Provider.Freeway);
							}
							
						} 
						catch (JSONException e) 
						{							
							// When splitting fails, freewayEventData and splitFreewayPayloads
							// still hold the full batch, so the whole batch is uploaded below.
							e.printStackTrace();
						}	
					} 
					
					if(freewayEventData!=null && freewayEventData.length()>0)
					{
						// Dispatch Freeway event					
						owner.uploadEvents(freewayEventData, splitFreewayPayloads, sendPolicy);
					}
				}				
			
		} 
		catch (JSONException e) 
		{			
			// A JSONException while parsing a snapshot ends the run after the queue has already
			// been cleared; it is only printed.
			e.printStackTrace();
		}

	}

}
