/*
 * Base for boxes whose body starts with one word that packs version and flags.
 */
package media.mp4;

import java.nio.ByteBuffer;

/**
 * A full MP4 atom
 * 
 */
public class FullBox extends Box {
    protected byte version;
    protected int flags;

    public FullBox(BoxHeader atom) {
        super(atom);
    }

    @Override
    protected void writeContent(ByteBuffer out) {
        // Version fills the top byte and flags the low 24 bits: version 1 with flags 0x000001
        // gives 0x01000001.
        out.putInt((((int) version) << 24) | (flags & 0xffffff));
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
