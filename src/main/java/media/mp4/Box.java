package media.mp4;

import java.nio.ByteBuffer;

/**
 * An MP4 box: a 32-bit size that counts the whole box, the four-character type from the header,
 * then the content that the subclass writes.
 */
public abstract class Box {
    protected BoxHeader header;

    public Box(BoxHeader header) {
        this.header = header;
    }

    protected abstract void writeContent(ByteBuffer out);

    public void write(ByteBuffer out) {
        int start = out.position();
        out.putInt(0);
        out.put(FourCC.toBytes(header.getFourcc()));
        writeContent(out);
        out.putInt(start, out.position() - start);
    }

    protected void describe(StringBuilder buf) {
        buf.append(header.getFourcc());
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        describe(buf);
        return buf.toString();
    }
}
