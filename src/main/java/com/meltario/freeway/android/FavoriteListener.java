package com.meltario.freeway.android;

import com.d.core.util.Observables;
import com.meltario.freeway.android.FavoriteAppsManager.FavoriteActionResult;

/* Listener created inside the fav or unfav queue. Since this works as a singleton class object, it can respond on its own when the 
 * asynchronous request gets resolved.
 */
class FavoriteListener extends Observables.ValueObserver<FavoriteActionResult>{
	final FavoriteQueue owner;

	FavoriteListener(FavoriteQueue owner){
		this.owner = owner;
	}

	/**
	 * Forwards every value on the state channel to the queue, including IN_PROGESS, which the
	 * queue ignores.
	 */
	@Override
	public void onChange(Observables.Value<FavoriteActionResult> eventSource, Object... arg) {
        FavoriteActionResult result=eventSource.getValue();
        owner.handleResult(result);
	}

}
