/*
 * Singleton that sends favorite or unfavorite requests one app at a time. enqueue makes a list
 * current, and processQueue sends a request for its first app. Each final result from
 * FavoriteAppsManager.stateChannel, delivered through FavoriteListener, removes that app from
 * currentList and calls processQueue again, until the list is empty and the catalog is notified.
 * Lists that arrive while one is active wait in pendingList, and a 300 ms timer task swaps them in
 * once currentList has drained. A listener can be told the outcome for one app chosen with
 * setPendingAppId.
 */
package com.meltario.freeway.android;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.FavoriteAppsManager.FavoriteActionResult;
import com.meltario.freeway.android.FavoriteAppsManager.FavoriteState;
import com.meltario.freeway.android.catalog.CatalogData.AppInfo;

import java.util.List;
import java.util.Timer;

/*Class created to handle the fav or unfav request queue.*/
public class FavoriteQueue {


	private static final String logTag= LogTags.formatMessage(LogTags.LogModule.SPON_LIB,FavoriteQueue.class.getName());
	/**
	 * Non-null only while a flush is scheduled; QueueFlushTask cancels it and sets it back to
	 * null.
	 */
	Timer timer;
	/**
	 * Null until the first enqueue. This is the caller's own list, not a copy, so the removals
	 * below change it; its head is the app whose request is in flight.
	 */
	List<AppInfo> currentList;
	/**
	 * Only the latest list is kept: a second enqueue before the flush replaces the first.
	 */
	List<AppInfo> pendingList;

	private
	Observables.ValueObserver<FavoriteActionResult> resultListener = new FavoriteListener(this);
	private FavoriteAppsManager favManager;
	private ResultListener listener;
	private CatalogManager catalogManager;
	public interface ResultListener{
		public void setProduction(boolean isMarkFav);
	};
	public void setListener(ResultListener pListener){
		this.listener=pListener;
	}
	/* Clears the listener so it is no longer notified */
	public void clearListener(){
		this.listener=null;
	}
	/**
	 * 0 means no app's outcome is awaited by the listener.
	 */
	private int pendingAppId;
	public void setPendingAppId(int appId){
		this.pendingAppId = appId;
	}
	
	private static FavoriteQueue instance = null;

	/**
	 * Subscribes to stateChannel here, so results start arriving as soon as the instance exists.
	 */
	private FavoriteQueue() {
		pendingAppId=0;
		favManager=Injector.get(FavoriteAppsManager.class);
		favManager.stateChannel.addObserver(resultListener);
		catalogManager = Injector.get(CatalogManager.class);
	}

	public static FavoriteQueue getInstance(){
		if(instance==null){
			instance = new FavoriteQueue();
		}
		return instance;
	}


	/**
	 * The first call processes the list immediately. Later calls with forceFlush false always
	 * store the list as pending. With forceFlush true, the list is stored only when no app outcome
	 * is awaited; otherwise it is dropped.
	 */
	public void enqueue(List<AppInfo> apps,boolean forceFlush) {
		if(currentList==null){
			currentList = apps;
			processQueue();
		}else{
			/* Without forceFlush the apps always go to the pending buffer;
			 * with it only while no app result is awaited.
			 */
			if(!forceFlush){
				pendingList = apps;
				if(timer==null){
					scheduleFlush();
				}
			}else{
				if(forceFlush && pendingAppId==0){
					pendingList = apps; 
					if(timer==null){
						scheduleFlush();
					}
				}
			}
		}
	}

	/**
	 * Delay 0 and period 300 ms: the task polls until currentList is empty, then promotes the
	 * pending list.
	 */
	private void scheduleFlush(){
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new QueueFlushTask(this), 0, 300);

	}
	
	/**
	 * IN_PROGESS is ignored, because every request publishes it first. isFav ends up as the app's
	 * resulting favorite state: FAV_SUCCESS gives true, UNFAV_SUCCESS gives false, FAV_FAIL gives
	 * false, and UNFAV_FAIL gives true, since the app stays favorited.
	 */
	void handleResult(FavoriteActionResult result){
		if(result!=null){
			if(result.getState() == FavoriteState.IN_PROGESS){
				return;
			}

			boolean isFav = true;
			if(result.getState() == FavoriteState.FAV_SUCCESS){
				applyAndRemove(result.getAppId(),true);
			}else if(result.getState() == FavoriteState.UNFAV_SUCCESS){
				applyAndRemove(result.getAppId(),false);
				isFav = false;
			}
			else if (result.getState() == FavoriteState.FAV_FAIL) {
				removeAppFromList(result.getAppId());
				isFav = false;
			}else if(result.getState() == FavoriteState.UNFAV_FAIL){
				removeAppFromList(result.getAppId());
			}else{
				isFav = false;
			}
			// The listener fires once, for the awaited app only; pendingAppId is reset so that
			// later results for the same id do not repeat it.
			if(pendingAppId == result.getAppId() && listener != null){
				FileLogger.logError(logTag, "fav or unfav list size = "+ currentList.size());
				pendingAppId=0;
				listener.setProduction(isFav);
			}
			// Sends the next head of the list, or notifies the catalog once the list is empty.
			processQueue();
		}
	}
	/**
	 * Stores the confirmed subscription state on the first app with this id, then removes that
	 * app. The break right after the removal keeps the size taken before the loop valid.
	 */
	private void applyAndRemove(int appId,boolean receivedState){
		int index=0;
		int size=currentList.size();
		FileLogger.logInfo(logTag, "set fav or unfav and remove appid from list = " + appId );
		
		if(size > 0){
			while(index<size){
				if(appId==currentList.get(index).getId()){
					currentList.get(index).setSubscribed(receivedState);
					currentList.remove(index);
					break;
				}
				index++;
			}
		}
	}
	
	private void removeAppFromList(int appId){
		int index=0;
		int size=currentList.size();
		FileLogger.logInfo(logTag, "remove appid from list = " + appId);
		
		if(size > 0){
			while(index<size){
				if(appId==currentList.get(index).getId()){
					currentList.remove(index);
					break;
				}
				index++;
			}
		}
	}


	/**
	 * The loop always stops after the first element, so only currentList[0] is sent per call.
	 * currentList must be non-null here.
	 */
	final void processQueue(){
		int size = currentList.size();
		FileLogger.logInfo(logTag, "inside favorunfav queue. size = = " + size);
		if(size > 0){
			for(int i=0; i < size; i++){
				AppInfo info = currentList.get(i);
				sendFavRequest(info);
				break;
			}
		}else{
			FileLogger.logInfo(logTag, "called update catalog");
			catalogManager.notifyAvailable();
		}
	}
	
	/**
	 * Toggles the current state: a subscribed app is unfavorited and any other app is favorited.
	 */
	private void sendFavRequest(AppInfo info){
		FileLogger.logInfo(logTag, "send app id = "+info.getId() +" for fav or unfav" );
		if(info.isSubscribed()){
			favManager.unfavorite(info);
		}else{
			favManager.favorite(info);
		}
	}
}
