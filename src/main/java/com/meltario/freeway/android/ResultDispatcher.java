/*
 * ListenerRegistry hook that delivers a SponsorshipStatus to one SponsorshipStatusListener by
 * calling its onSponsorshipStatus method with the status unchanged.
 */
package com.meltario.freeway.android;

import com.meltario.freewaysdk.android.SponsorshipStatus;
import com.meltario.freewaysdk.android.SponsorshipStatusListener;

class ResultDispatcher extends ListenerRegistry<SponsorshipStatusListener, SponsorshipStatus>{

	final FreewaySdkManager owner;
	
	ResultDispatcher(FreewaySdkManager owner){
		this.owner = owner;
	}
	
	@Override
	public void dispatch(SponsorshipStatusListener callback, SponsorshipStatus arguments) {
        callback.onSponsorshipStatus(arguments);
    }

}
