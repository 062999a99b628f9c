package media.mp4;

import java.nio.ByteBuffer;

/**
 * A box holding two 32-bit values, a size and an offset.
 */
public class DataBox extends Box {
    private int size;
    private int offset;

    public DataBox(BoxHeader header) {
        super(header);
    }

    public DataBox(BoxHeader header, int size, int offset) {
        super(header);
        this.size = size;
        this.offset = offset;
    }

    @Override
    protected void writeContent(ByteBuffer out) {
        out.putInt(size);
        out.putInt(offset);
    }
}
