package com.meltario.freeway.android;

/**
 * Runnable whose only effect is notifyNoChange on the checker's catalogue manager.
 */
class CatalogRefreshTask implements Runnable {
	
	final CountrySupportChecker checker;

	CatalogRefreshTask(final CountrySupportChecker checker){
		this.checker = checker;
	}

	@Override
	public void run() {
		
		this.checker.catalogManager.notifyNoChange();
		
	}
	
}
