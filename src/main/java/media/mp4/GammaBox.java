/*
 * Writes the "gama" body as gamma in 16.16 fixed point; a gamma of 2.2 is written as 144179.
 */
package media.mp4;

import java.nio.ByteBuffer;

public class GammaBox extends Box {
    private float gamma;

    @Override
    protected void writeContent(ByteBuffer out) {
        out.putInt((int) (gamma * 65536));
    }

    public static String fourcc() {
        return "gama";
    }

    protected GammaBox() {
        super(null);
    }
}
