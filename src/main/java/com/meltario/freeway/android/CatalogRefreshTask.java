package com.meltario.freeway.android;

/**
 * Runnable whose only effect is notifyNoChange on the checker's catalogue manager.
 */
class CatalogRefreshTask implements Runnable {
	
	final CountrySupportChecker manager;

	CatalogRefreshTask(final CountrySupportChecker controller){
		this.manager = controller;
	}

	@Override
	public void run() {
		
		this.manager.catalogManager.notifyNoChange();
		
	}
	
}
