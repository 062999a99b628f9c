/*
 * Handler callback that starts a content catalog fetch for message 900 and ignores other codes.
 * Returning false lets the Handler's own handleMessage run as well.
 */
package com.meltario.freeway.android;

import android.os.Handler;
import android.os.Message;

class MessageHandlerCallback implements Handler.Callback{
	final CatalogManager owner;

	MessageHandlerCallback(CatalogManager owner) {
		this.owner = owner;
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 900:
				owner.campaignStore.fetchContentCatalog();
				break;
		}
		return false;
	}
}
