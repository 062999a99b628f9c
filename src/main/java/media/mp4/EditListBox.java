/*
 * Writes an "elst" edit list. After FullBox's version and flags word come the entry count and
 * then, for each edit, 32-bit duration, media time and rate.
 */
package media.mp4;

import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.containers.mp4.boxes.Edit;

public class EditListBox extends FullBox {
    private List<Edit> edits;

    public static String fourcc() {
        return "elst";
    }

    public EditListBox(BoxHeader atom) {
        super(atom);
    }

    public EditListBox() {
        this(new BoxHeader(fourcc()));
    }

    public EditListBox(List<Edit> edits) {
        this();
        this.edits = edits;
    }

    @Override
    protected void writeContent(ByteBuffer out) {
        super.writeContent(out);
        out.putInt(edits.size());
        for (Edit edit : edits) {
            out.putInt((int) edit.getDuration());
            out.putInt((int) edit.getMediaTime());
            // Rate is 16.16 fixed point: 1.0 becomes 65536 and 0.5 becomes 32768. Duration and
            // media time are cast to int, so values above 2^31-1 wrap.
            out.putInt((int) (edit.getRate() * 65536f));
        }
    }

    @Override
    protected void describe(StringBuilder buf) {
        super.describe(buf);
        buf.append(": ");
        BoxUtil.appendField(this, buf, "edits");
    }
}
