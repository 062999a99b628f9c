/* Stand-in for the referral SDK's error (its real artifact is not on Maven Central): a message. */
package b.a.b;

public class i {
    private final String message;

    public i(String message) {
        this.message = message;
    }

    /** getMessage */
    public String a() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
