/*
 * Stand-in for the attribution SDK's install-referrer receiver (not on Maven Central): it keeps
 * nothing; the app's own receiver stores the referrer.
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
