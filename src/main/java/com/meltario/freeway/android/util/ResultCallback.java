/*
 * Callback that delivers a ReferralSource as its single result.
 */
package com.meltario.freeway.android.util;

import com.meltario.freeway.android.util.FreewayTypes.ReferralSource;

public interface ResultCallback {
    void onResult(ReferralSource referralSource);
}
