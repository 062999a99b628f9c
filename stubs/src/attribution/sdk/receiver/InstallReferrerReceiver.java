/*
 * Stand-in for the attribution SDK's INSTALL_REFERRER receiver (the SDK itself is not available).
 * ReferralBroadcastReceiver hands it the referrer broadcast first; the stand-in takes it and does
 * nothing with it, as there is no attribution service to report to.
 */
package attribution.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
