/*
 * Stand-in for the referral SDK's session class (its real artifact is not on Maven Central). No
 * referral service is reachable: the session starts with an error, there are no credits, nothing
 * can be redeemed, and the identity is only kept locally.
 */
package b.a.b;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class e {

    private static e instance;
    private String identity;

    private e() {
    }

    /** getAutoInstance */
    public static synchronized e b(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /** getInstance(Context) */
    public static e a(Context context) {
        return b(context);
    }

    /** getInstance: null before the session object is made. */
    public static synchronized e a() {
        return instance;
    }

    /** initSession */
    public boolean a(g callback, Uri data, Activity activity) {
        if (callback != null) {
            callback.a(null, null, new i("Referral service not available"));
        }
        return false;
    }

    /** setIdentity */
    public void a(String identity) {
        this.identity = identity;
    }

    /** setIdentity with a callback */
    public void a(String identity, e_2 callback) {
        this.identity = identity;
        if (callback != null) {
            callback.a(new JSONObject(), null);
        }
    }

    /** logout */
    public void e() {
        identity = null;
    }

    /** loadRewards: nothing changed. */
    public void a(f callback) {
        if (callback != null) {
            callback.a(false, null);
        }
    }

    /** getCredits */
    public int f() {
        return 0;
    }

    /** redeemRewards: refused, there are no credits. */
    public void a(int count, f callback) {
        if (callback != null) {
            callback.a(false, new i("No credits to redeem"));
        }
    }

    /** getFirstReferringParams */
    public JSONObject g() {
        return new JSONObject();
    }

    public interface g {
        void a(b.a.a.a_2 referringObject, b.a.b.b.b_2 linkProperties, i error);
    }

    public interface e_2 {
        void a(JSONObject referringParams, i error);
    }

    public interface f {
        void a(boolean changed, i error);
    }

    public interface b_2 {
        void a(String url, i error);
    }
}
