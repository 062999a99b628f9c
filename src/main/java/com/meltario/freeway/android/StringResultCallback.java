/*
 * Handles a URL from an e.b_2 result. The URL is stored under the key and name only when there was
 * no error and it is non-empty. The URL listener is notified in every case, with the raw URL even
 * when it is null or the call failed.
 */
package com.meltario.freeway.android;

import android.text.TextUtils;

import b.a.b.e;
import b.a.b.i;

class StringResultCallback implements e.b_2{
	final BranchManager owner;
	final String key;
	final String name;
	final String value;

	StringResultCallback(BranchManager owner, String key, String name, String value) {
		this.owner = owner;
		this.key = key;
		this.name = name;
		this.value = value;
	}

	@Override
	public void a(String redeemUrl, i error) {
		if (error == null && !TextUtils.isEmpty(redeemUrl)) {
			owner.storeUrl(key, name, redeemUrl);
		}
		owner.notifyUrlListener(key, value, redeemUrl);
	}
}
