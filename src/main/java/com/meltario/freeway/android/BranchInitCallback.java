/*
 * Logs the result delivered to the callback that BranchManager.initSessionFromIntent passes to
 * branch.a: a fixed message when error is null, otherwise the error's a() text.
 */
package com.meltario.freeway.android;

import b.a.b.e;
import b.a.b.i;

import com.d.a.a.FileLogger;

class BranchInitCallback implements e.g {

	final BranchManager owner;

	BranchInitCallback(BranchManager owner) {

		this.owner = owner;
	}

	@Override
	public void a(b.a.a.a_2 referringBuo, b.a.b.b.b_2 buo, i error) {

		if (error == null)
			FileLogger.logInfo(BranchManager.logTag, "Branch.io onInitFinished");
		else
			FileLogger.logInfo(BranchManager.logTag, error.a());
	}

}
