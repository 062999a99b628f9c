/*
 * Runs on the background thread that AbuseTracker.startCheck starts. It runs the AppUtils device
 * checks and, when either the device check or the parallel-space check is positive and an auth
 * token is stored, hands both results to the owner's reportParallelOrRoot.
 */
package com.meltario.freeway.android;

import com.meltario.freeway.android.PreferenceStore.PreferenceKey;

class AbuseCheckTask implements Runnable{


	final AbuseTracker owner;
	
	AbuseCheckTask(AbuseTracker owner){
		this.owner = owner;
	}
	@Override
	public void run() {
	    AppUtils.initDeviceCheck();
	    AppUtils.isRunningInParallelSpace();
	   
	    if(AppUtils.isDeviceCheckPassed() || AppUtils.isRunningInParallelSpace()){
	    	String token;
	    	if((token = AbuseTracker.prefStore.getString(PreferenceKey.APP_AUTH_TOKEN)) != null){
	    		owner.reportParallelOrRoot(AppUtils.isRunningInParallelSpace(), AppUtils.isDeviceCheckPassed());
	    	}
	    }
	    
	}

}
