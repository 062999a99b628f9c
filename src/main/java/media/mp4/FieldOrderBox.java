/*
 * Writes the "fiel" box body as two bytes, field count then field order, each cut to its low eight
 * bits by the byte cast.
 */
package media.mp4;

import java.nio.ByteBuffer;

public class FieldOrderBox extends Box {

    private int fieldCount;
    private int fieldOrder;

    public static String fourcc() {
        return "fiel";
    }

    @Override
    public void writeContent(ByteBuffer out) {
        out.put((byte) fieldCount);
        out.put((byte) fieldOrder);
    }

    protected FieldOrderBox() {
        super(null);
    }
}
