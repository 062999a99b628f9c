/* Stand-in for the crash-reporting kit loader (its real artifact is not on Maven Central): it starts nothing. */
package b.b.a.a;

import android.content.Context;

public class d_2 {
    /** with(context, kits...) */
    public static d_2 a(Context context, Object... kits) {
        return new d_2();
    }
}
