/*
 * Picks the next credit step after an e.f result. On a changed, error-free result it reads points
 * from owner.branch.f() and redeems them if hasPendingCredit accepts them. Otherwise it requests
 * data credit for the pending points saved in preferences, if those are above zero. Every other
 * outcome clears initStarted and calls reportBalance.
 */
package com.meltario.freeway.android;

import b.a.b.e;
import b.a.b.i;

import com.d.a.a.FileLogger;

class CreditPointsCallback implements e.f {
	final BranchManager owner;

	CreditPointsCallback(BranchManager owner) {
		this.owner = owner;
	}

	@Override
	public void a(boolean changed, i error) {

		if (error == null && changed) {
			int points = owner.branch.f();
			if (owner.hasPendingCredit(points)) {
				owner.redeemBranchCredits(points);
			} else {
				owner.initStarted = false;
				owner.reportBalance();
			}
		} else {
			FileLogger.logInfo(BranchManager.logTag, "getCreditPointFromBranch error :" + error);
			int points = owner.preferences.getInt(PreferenceStore.PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true);
			if (points > 0) {
				owner.requestDataCredit(points);
			} else {
				owner.initStarted = false;
				owner.reportBalance();
			}
		}
	}
}
