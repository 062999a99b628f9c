/*
 * Turns an e.e_2 result into BranchManager's identity callback: a non-null listener gets true
 * exactly when the error argument is null, and the JSON argument is ignored.
 */
package com.meltario.freeway.android;

import b.a.b.e;
import b.a.b.i;

import org.json.JSONObject;

class ActionResultCallback implements e.e_2{
	final BranchManager owner;
	final BranchManager.IdentityCallback listener;
	ActionResultCallback(BranchManager owner, BranchManager.IdentityCallback listener) {
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void a(JSONObject json, i error) {
		if (listener != null) {
			listener.onIdentityResult(error == null);
		}
	}
}
