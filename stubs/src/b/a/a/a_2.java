/*
 * Stand-in for the referral SDK's shareable object (its real artifact is not on Maven Central).
 * No link service is reachable, so no short link is made.
 */
package b.a.a;

import android.content.Context;

public class a_2 {
    /** generateShortUrl */
    public void a(Context context, b.a.b.b.b_2 linkProperties, b.a.b.e.b_2 callback) {
        if (callback != null) {
            callback.a(null, new b.a.b.i("Link service not available"));
        }
    }
}
