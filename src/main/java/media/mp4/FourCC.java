package media.mp4;

import java.nio.charset.StandardCharsets;

/**
 * Four-character codes of box types and brands.
 */
public final class FourCC {
    private FourCC() {}

    public static byte[] toBytes(String fourcc) {
        return fourcc.getBytes(StandardCharsets.US_ASCII);
    }
}
