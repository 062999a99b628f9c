package media.mp4;

/**
 * The type of a box, its four-character code.
 */
public class BoxHeader {
    private final String fourcc;

    public BoxHeader(String fourcc) {
        this.fourcc = fourcc;
    }

    public String getFourcc() {
        return fourcc;
    }
}
