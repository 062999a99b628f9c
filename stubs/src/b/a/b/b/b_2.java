/* Stand-in for the referral SDK's link properties (its real artifact is not on Maven Central). */
package b.a.b.b;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private String channel;
    private String feature;
    private String campaign;
    private final Map<String, String> controlParams = new HashMap<>();

    /** setChannel */
    public b_2 b(String channel) {
        this.channel = channel;
        return this;
    }

    /** addControlParameter */
    public b_2 a(String key, String value) {
        controlParams.put(key, value);
        return this;
    }

    /** setCampaign */
    public b_2 d(String campaign) {
        this.campaign = campaign;
        return this;
    }

    /** setFeature */
    public b_2 a(String feature) {
        this.feature = feature;
        return this;
    }
}
