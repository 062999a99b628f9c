/*
 * Timer task that FavoriteQueue runs every 300 ms. It waits until the current list has drained,
 * then stops the timer, promotes pendingList to current and processes it.
 */
package com.meltario.freeway.android;

import java.util.TimerTask;

class QueueFlushTask extends TimerTask{
	final FavoriteQueue owner;

	QueueFlushTask(FavoriteQueue queue){
		this.owner = queue;
	}
	
	@Override
	public void run() {
	    if (owner.currentList.size() == 0) {
	        owner.timer.cancel();
	        owner.timer = null;
	        owner.currentList = owner.pendingList;
	        owner.processQueue();
	    }
	}
}
