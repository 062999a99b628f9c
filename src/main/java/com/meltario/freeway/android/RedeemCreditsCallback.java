/*
 * On a changed, error-free e.f result, adds this callback's points to the owner's pending credit
 * and requests data credit for the total that addPendingCredit returns. Otherwise it logs the
 * error, clears initStarted and reports the balance.
 */
package com.meltario.freeway.android;

import b.a.b.e;
import b.a.b.i;

import com.d.a.a.FileLogger;

class RedeemCreditsCallback implements e.f {
	final BranchManager owner;
	final int creditPoints;

	RedeemCreditsCallback(BranchManager owner, int creditPoints) {
		this.owner = owner;
		this.creditPoints = creditPoints;
	}

	@Override
	public void a(boolean changed, i error) {
		if (error == null && changed) {
			int total = owner.addPendingCredit(creditPoints);
			owner.requestDataCredit(total);
		} else {
			FileLogger.logInfo(BranchManager.logTag, "redeemCreditsFromBranch error :" + error);
			owner.initStarted = false;
			owner.reportBalance();
		}
	}
}
