/*
 * Catalog listener that sets its SubscriptionChecker's appForeground flag to true on every catalog
 * change, whatever the forced argument says.
 */
package com.meltario.freeway.android;

class ForegroundListener implements CatalogManager.CatalogListener {
	final SubscriptionChecker owner;
	ForegroundListener(SubscriptionChecker owner) {
		super();
		this.owner = owner;
	}
	@Override
	public void onCatalogChanged(boolean forced) {
		owner.appForeground = true;
	}
}
